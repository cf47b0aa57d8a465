// Stands in for the tracker platform's persistence: entity types (the companions of entities).
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.Store
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class XdEntityType<out T : XdEntity> {
    abstract val entityType: String
    abstract val entityClass: Class<out XdEntity>

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T {
        val type = XdModel[entity.type]?.entityType ?: this
        val cls = type.entityClass
        return cls.getConstructor(Entity::class.java).newInstance(entity) as T
    }

    /** Entities of this type and of every subtype. */
    fun all(): XdQuery<T> = XdQueryImpl(this) {
        Store.all().filter { e -> XdModel[e.type]?.let { entityClass.isAssignableFrom(it.entityType.entityClass) } ?: false }
    }

    fun new(init: @UnsafeVariance T.() -> Unit = {}): T = Store.transactional {
        val x = wrap(Store.newEntity(entityType))
        x.constructor()
        x.init()
        x
    }

    override fun toString() = entityType
}

open class XdNaturalEntityType<T : XdEntity>(entityType: String? = null) : XdEntityType<T>() {
    @Suppress("UNCHECKED_CAST")
    final override val entityClass: Class<out XdEntity> = this::class.java.enclosingClass as Class<out XdEntity>
    final override val entityType: String = entityType ?: entityClass.simpleName.removePrefix("Xd")

    init {
        // Each type registers itself in XdModel when it is constructed, whereas Xodus-DNQ builds
        // its model by scanning the classpath or registering nodes explicitly.
        XdModel.register(this)
    }
}

open class XdSingletonEntityType<T : XdEntity>(entityType: String? = null) : XdNaturalEntityType<T>(entityType) {
    open fun T.initSingleton() {}

    fun get(): T = Store.transactional { all().firstOrNull() ?: new { initSingleton() } }
}

open class XdEnumEntityType<T : XdEnumEntity>(entityType: String? = null) : XdNaturalEntityType<T>(entityType) {
    private val constants = LinkedHashMap<String, T.() -> Unit>()

    fun enumField(init: T.() -> Unit = {}) = EnumFieldProvider(init)

    inner class EnumFieldProvider(private val init: T.() -> Unit) {
        operator fun provideDelegate(thisRef: XdEnumEntityType<T>, property: KProperty<*>): ReadOnlyProperty<XdEnumEntityType<T>, T> {
            constants[property.name] = init
            return ReadOnlyProperty { _, _ -> byName(property.name)!! }
        }
    }

    /**
     * Each constant's entity is created on its first read, in its own transaction, whereas
     * Xodus-DNQ creates a type's enum entities when the model is initialised.
     */
    private fun byName(name: String): T? {
        val init = constants[name] ?: return null
        return Store.transactional {
            all().firstOrNull { it.name == name } ?: new {
                entity.setProperty(XdEnumEntity.ENUM_NAME, name)
                init()
            }
        }
    }
}

class XdHierarchyNode(val entityType: XdEntityType<*>)

object XdModel {
    private val types = LinkedHashMap<String, XdHierarchyNode>()

    fun register(type: XdEntityType<*>) = synchronized(types) { types[type.entityType] = XdHierarchyNode(type) }

    operator fun get(entityType: String): XdHierarchyNode? = synchronized(types) { types[entityType] }
}
