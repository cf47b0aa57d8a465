// Stands in for the tracker platform's REST framework (gap over the entity store): a link to another wrapped entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.FieldDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

/**
 * The bound entity's link of the property's name, wrapped as [type].
 */
class DirectedDelegate<T : Any>(val type: Class<T>) : FieldDelegate<T?>(null) {
    override fun read(entity: Entity, name: String): T? = entity.getLink(name)?.let { XodusDatabase.wrap(type, it) }

    override fun write(entity: Entity, name: String, value: T?) {
        entity.setLink(name, (value as DatabaseEntity?)?.let {
            it.boundEntity ?: it.id?.let { id -> XodusDatabase.findEntity(id) }
            ?: throw IllegalArgumentException("No entity with id ${it.id}")
        })
    }
}

fun <T : Any> directed(type: Class<T>): FieldDelegate<T?> = DirectedDelegate(type)
