// Stands in for the tracker platform's entity store API: the entity of the in-memory store (kotlinx.dnq.store).
package jetbrains.exodus.entitystore

interface EntityId {
    val typeId: Int
    val localId: Long
}

interface Entity {
    val type: String
    val id: EntityId
    fun toIdString(): String
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?): Boolean
    fun addLink(name: String, target: Entity): Boolean
    fun deleteLink(name: String, target: Entity): Boolean
    fun getLinks(name: String): Iterable<Entity>
    fun delete(): Boolean
}
