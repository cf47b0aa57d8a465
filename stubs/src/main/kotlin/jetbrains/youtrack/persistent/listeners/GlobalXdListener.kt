// Stands in for the tracker platform's entity listeners: called at flush for entities of type T.
package jetbrains.youtrack.persistent.listeners

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.store.Store
import kotlinx.dnq.store.StoreListener
import java.lang.reflect.ParameterizedType

abstract class GlobalXdListener<T : XdEntity> : StoreListener {
    open fun addedSyncBeforeConstraints(added: T) {}
    open fun addedSync(added: T) {}
    open fun updatedSyncBeforeConstraints(old: T, current: T) {}
    open fun updatedSync(old: T, current: T) {}
    open fun removedSyncBeforeConstraints(removed: T) {}
    open fun removedSyncAfterConstraints(removed: T) {}
    open fun removedSync(removed: T) {}

    private val listenedClass: Class<*> by lazy {
        var type: java.lang.reflect.Type = javaClass.genericSuperclass
        while (!(type is ParameterizedType && (type.rawType as Class<*>).let { GlobalXdListener::class.java.isAssignableFrom(it) })) {
            type = ((type as? ParameterizedType)?.rawType as? Class<*> ?: type as Class<*>).genericSuperclass
        }
        type.actualTypeArguments[0].let { (it as? ParameterizedType)?.rawType ?: it } as Class<*>
    }

    /** Adds this listener to the store, once. */
    fun register() = synchronized(Store.listeners) { if (this !in Store.listeners) Store.listeners.add(this) }

    @Suppress("UNCHECKED_CAST")
    private fun wrap(entity: Entity): T? {
        val type = XdModel[entity.type]?.entityType ?: return null
        return if (listenedClass.isAssignableFrom(type.entityClass)) type.wrap(entity) as T else null
    }

    override fun beforeFlush(added: List<Entity>, updated: List<Pair<Entity, Entity>>, removed: List<Entity>) {
        added.forEach { e -> wrap(e)?.let { addedSyncBeforeConstraints(it) } }
        updated.forEach { (old, current) -> wrap(current)?.let { updatedSyncBeforeConstraints(wrap(old)!!, it) } }
        removed.forEach { e -> wrap(e)?.let { removedSyncBeforeConstraints(it) } }
    }

    override fun afterFlush(added: List<Entity>, updated: List<Pair<Entity, Entity>>, removed: List<Entity>) {
        added.forEach { e -> wrap(e)?.let { addedSync(it) } }
        updated.forEach { (old, current) -> wrap(current)?.let { updatedSync(wrap(old)!!, it) } }
        removed.forEach { e -> wrap(e)?.let { removedSyncAfterConstraints(it); removedSync(it) } }
    }
}
