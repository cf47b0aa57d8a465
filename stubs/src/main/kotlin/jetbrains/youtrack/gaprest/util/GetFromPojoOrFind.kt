// Stands in for the tracker platform's REST framework: a value from a request pojo, or from the stored entity.
package jetbrains.youtrack.gaprest.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty1

/**
 * The property's value in this pojo when the request provided it (or when [find] is false);
 * otherwise its value in the stored entity the pojo names by id.
 */
fun <E : DatabaseEntity, T> E.getFromPojoOrFind(property: KProperty1<E, T>, find: Boolean): T {
    if (boundEntity != null || provides(property) || !find) return property.get(this)
    val stored = id?.let { XodusDatabase.findEntity(it) } ?: return property.get(this)
    return property.get(XodusDatabase.wrap(javaClass, stored))
}
