// Stands in for the tracker platform's persistence: change tracking and model helpers.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.store.Store
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

/** True when the property differs from its value at the start of the transaction. */
infix fun XdEntity.hasChanges(property: KProperty1<*, *>): Boolean {
    val old = Store.snapshotOf(entity) ?: return false
    val live = Store.live(entity)
    val name = property.name
    return old.getProperty(name) != live.getProperty(name) || old.getLinks(name).toList() != live.getLinks(name).toList()
}

fun KProperty1<*, *>.getDBName(entityType: XdEntityType<*>): String = name

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> = companionObjectInstance as XdEntityType<T>
