// Stands in for the tracker platform's REST framework (gap over the entity store): a REST wrapper of a stored entity.
package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel

/**
 * A wrapper over a stored entity (bound by [XodusDatabase.wrap]), or, when made from request
 * JSON, a pojo holding the values the request gave.
 */
abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    @get:JsonIgnore
    var boundEntity: Entity? = null

    private var pojoId: String? = null

    /**
     * The id of the stored entity; for a pojo, the id the request named.
     */
    var id: String?
        get() = boundEntity?.toIdString() ?: pojoId
        set(value) {
            pojoId = value
        }

    @get:JsonIgnore
    open val xdEntity: XdEntity get() = boundXdEntity()

    private var cachedXdEntity: XdEntity? = null

    /**
     * The typed entity this wrapper is bound to.
     */
    fun boundXdEntity(): XdEntity {
        val entity = boundEntity ?: throw IllegalStateException("${javaClass.simpleName} is not bound to an entity")
        return cachedXdEntity?.takeIf { it.entity == entity }
            ?: (XdModel[entity.type]?.entityType ?: throw IllegalStateException("Unknown entity type ${entity.type}"))
                .wrap(entity).also { cachedXdEntity = it }
    }
}
