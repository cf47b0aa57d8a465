// Stands in for the tracker platform's persistence: an in-memory entity store with transactions,
// snapshots (for hasChanges and the old entity of listeners) and listeners called at flush.
package kotlinx.dnq.store

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

data class StoredId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

class EntityState(val props: MutableMap<String, Comparable<*>> = LinkedHashMap(),
                  val links: MutableMap<String, MutableList<StoredEntity>> = LinkedHashMap()) {
    fun copy() = EntityState(LinkedHashMap(props), links.mapValuesTo(LinkedHashMap()) { ArrayList(it.value) })
}

/** A live entity of the store; also used, frozen, as the old state handed to listeners. */
open class StoredEntity(override val type: String, override val id: StoredId, internal var state: EntityState) : Entity {
    internal var removed = false
    open val frozen get() = false

    override fun toIdString() = id.toString()
    override fun getProperty(name: String) = Store.read { state.props[name] }
    override fun setProperty(name: String, value: Comparable<*>) = Store.write(this) { state.props.put(name, value) != value }
    override fun deleteProperty(name: String) = Store.write(this) { state.props.remove(name) != null }
    /** A link to a deleted entity still reads it, as the history it was part of. */
    override fun getLink(name: String): Entity? = Store.read { state.links[name]?.firstOrNull() }
    override fun setLink(name: String, target: Entity?) = Store.write(this) {
        val list = state.links.getOrPut(name) { ArrayList() }
        list.clear()
        if (target != null) list.add(Store.live(target))
        true
    }
    override fun addLink(name: String, target: Entity) = Store.write(this) {
        val list = state.links.getOrPut(name) { ArrayList() }
        val live = Store.live(target)
        if (live in list) false else list.add(live)
    }
    override fun deleteLink(name: String, target: Entity) = Store.write(this) { state.links[name]?.remove(Store.live(target)) ?: false }
    override fun getLinks(name: String): Iterable<Entity> = Store.read { state.links[name]?.filter { !it.removed }?.toList() ?: emptyList() }
    override fun delete() = Store.write(this) { Store.markRemoved(this); true }

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** The state an entity had when the transaction started. */
class FrozenEntity(type: String, id: StoredId, state: EntityState) : StoredEntity(type, id, state) {
    override val frozen get() = true
    override fun setProperty(name: String, value: Comparable<*>) = throw IllegalStateException("old entity is read only")
    override fun deleteProperty(name: String) = throw IllegalStateException("old entity is read only")
    override fun setLink(name: String, target: Entity?) = throw IllegalStateException("old entity is read only")
    override fun addLink(name: String, target: Entity) = throw IllegalStateException("old entity is read only")
    override fun deleteLink(name: String, target: Entity) = throw IllegalStateException("old entity is read only")
    override fun delete() = throw IllegalStateException("old entity is read only")
}

/** Called at flush for every added, updated and removed entity. */
interface StoreListener {
    fun beforeFlush(added: List<Entity>, updated: List<Pair<Entity, Entity>>, removed: List<Entity>)
    fun afterFlush(added: List<Entity>, updated: List<Pair<Entity, Entity>>, removed: List<Entity>)
}

object Store {
    val lock = ReentrantLock()
    private val entities = LinkedHashMap<StoredId, StoredEntity>()
    private val typeIds = LinkedHashMap<String, Int>()
    private var nextLocalId = 0L
    val listeners = mutableListOf<StoreListener>()

    private class Txn {
        val snapshots = LinkedHashMap<StoredEntity, EntityState>()
        val added = LinkedHashSet<StoredEntity>()
        val removed = LinkedHashSet<StoredEntity>()
        var depth = 0
    }

    private val current = ThreadLocal<Txn?>()

    /**
     * All transactions of all threads share the one lock, so here they run one at a time, unlike
     * Xodus, where transactions of different threads run side by side, each on its own snapshot.
     */
    fun <T> transactional(block: () -> T): T {
        val outer = current.get()
        if (outer != null) {
            outer.depth++
            try { return block() } finally { outer.depth-- }
        }
        lock.lock()
        val txn = Txn()
        current.set(txn)
        try {
            val result = block()
            flush()
            return result
        } catch (t: Throwable) {
            revert()
            throw t
        } finally {
            current.set(null)
            lock.unlock()
        }
    }

    /**
     * Reads here take only the lock and need no transaction, unlike Xodus, where reading an entity
     * with no current transaction fails.
     */
    internal fun <T> read(block: () -> T): T = lock.withLock(block)

    internal fun <T> write(entity: StoredEntity, block: () -> T): T = lock.withLock {
        val txn = current.get() ?: throw IllegalStateException("Entity $entity is changed outside of a transaction")
        if (entity !in txn.added && entity !in txn.snapshots) txn.snapshots[entity] = entity.state.copy()
        block()
    }

    internal fun markRemoved(entity: StoredEntity) {
        val txn = current.get()!!
        if (entity in txn.added) { txn.added.remove(entity); entities.remove(entity.id) }
        else txn.removed.add(entity)
        entity.removed = true
    }

    fun typeId(type: String) = lock.withLock { typeIds.getOrPut(type) { typeIds.size } }

    fun newEntity(type: String): Entity = lock.withLock {
        val txn = current.get() ?: throw IllegalStateException("An entity of $type is created outside of a transaction")
        val entity = StoredEntity(type, StoredId(typeId(type), nextLocalId++), EntityState())
        entities[entity.id] = entity
        txn.added.add(entity)
        entity
    }

    fun live(entity: Entity): StoredEntity = lock.withLock { entities[entity.id] ?: entity as StoredEntity }

    fun all(): List<Entity> = lock.withLock { entities.values.filter { !it.removed } }

    fun findById(id: String): Entity? = lock.withLock {
        val parts = id.split("-")
        if (parts.size != 2) return null
        val key = StoredId(parts[0].toIntOrNull() ?: return null, parts[1].toLongOrNull() ?: return null)
        entities[key]?.takeIf { !it.removed }
    }

    /** The state at the start of the transaction, or null when the entity is unchanged or new. */
    fun snapshotOf(entity: Entity): Entity? = lock.withLock {
        val live = entities[entity.id] ?: return null
        current.get()?.snapshots?.get(live)?.let { FrozenEntity(live.type, live.id, it) }
    }

    fun isNew(entity: Entity) = lock.withLock { current.get()?.added?.contains(entities[entity.id]) ?: false }

    /** Calls the listeners for what changed since the last flush, then keeps it. */
    fun flush() {
        val txn = current.get() ?: return
        lock.withLock {
            val added = txn.added.filter { !it.removed }
            val removed = txn.removed.toList()
            val updated = txn.snapshots.filter { (e, s) -> !e.removed && e !in txn.added && changed(s, e.state) }
                .map { (e, s) -> FrozenEntity(e.type, e.id, s) as Entity to e as Entity }
            if (added.isNotEmpty() || removed.isNotEmpty() || updated.isNotEmpty()) {
                listeners.toList().forEach { it.beforeFlush(added, updated, removed) }
                listeners.toList().forEach { it.afterFlush(added, updated, removed) }
            }
            // what the listeners changed is kept with this flush
            txn.removed.forEach { entities.remove(it.id) }
            txn.added.clear(); txn.removed.clear(); txn.snapshots.clear()
        }
    }

    /** Drops what changed since the last flush. */
    fun revert() {
        val txn = current.get() ?: return
        lock.withLock {
            txn.added.forEach { entities.remove(it.id); it.removed = true }
            txn.snapshots.forEach { (e, s) -> e.state = s }
            txn.removed.forEach { it.removed = false }
            txn.added.clear(); txn.removed.clear(); txn.snapshots.clear()
        }
    }

    private fun changed(old: EntityState, new: EntityState) =
        old.props != new.props || old.links.filterValues { it.isNotEmpty() } != new.links.filterValues { it.isNotEmpty() }
}
