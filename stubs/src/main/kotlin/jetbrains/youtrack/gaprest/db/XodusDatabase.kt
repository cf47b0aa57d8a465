// Stands in for the tracker platform's REST framework (gap over the entity store): wrapping stored entities.
package jetbrains.youtrack.gaprest.db

import java.lang.reflect.Modifier
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.store.Store

object XodusDatabase {
    private val wrappingThroughMapping = ThreadLocal.withInitial<MutableSet<Entity>> { HashSet() }

    /**
     * Makes a wrapper of [type] bound to [entity]. An abstract type is wrapped by the TypeMapping
     * bean that serves it and the entity's type.
     */
    fun <T> wrap(type: Class<T>, entity: Entity): T {
        if (type.isInterface || Modifier.isAbstract(type.modifiers)) {
            val mapping = typeMappings().firstOrNull { type.isAssignableFrom(it.baseType) && it.baseEntityType.covers(entity) }
            // a mapping that falls back to the abstract type itself has no wrapper class for the entity
            if (mapping == null || !wrappingThroughMapping.get().add(entity)) {
                throw IllegalStateException("No wrapper class for ${entity.type} as ${type.simpleName}")
            }
            try {
                return type.cast(mapping.wrap(entity))
            } finally {
                wrappingThroughMapping.get().remove(entity)
            }
        }
        val wrapper = type.getDeclaredConstructor().newInstance()
        (wrapper as DatabaseEntity).boundEntity = entity
        return wrapper
    }

    fun typeMappings(): Collection<TypeMapping> = ServiceLocator.getBeans(TypeMapping::class.java)

    /**
     * The stored entity with this id, if there is one.
     */
    fun findEntity(id: String): Entity? = Store.findById(id)

    fun XdEntityType<*>.covers(entity: Entity): Boolean =
        XdModel[entity.type]?.let { entityClass.isAssignableFrom(it.entityType.entityClass) } ?: false
}
