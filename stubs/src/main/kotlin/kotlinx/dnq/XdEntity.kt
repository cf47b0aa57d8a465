// Stands in for the tracker platform's persistence: typed entities over the in-memory store.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.store.Store

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = Store.isNew(entity)

    /** Runs inside new(), before its init block. */
    open fun constructor() {}

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.toIdString()})"
}

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty(ENUM_NAME) as String

    companion object {
        const val ENUM_NAME = "name"
    }
}
