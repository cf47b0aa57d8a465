// Stands in for the tracker platform's REST framework (gap): property delegates of REST wrappers.
package jetbrains.gap.resource.metadata

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Decides whether the value of a property is shown to the current user in REST output.
 */
fun interface SecurityFilter {
    fun accept(entity: Any, value: Any?): Boolean
}

/**
 * Reads and writes the bound entity's field of the property's name (or [by] name); a pojo made
 * from request JSON holds the value itself.
 */
abstract class FieldDelegate<T>(private val default: T) : ReadWriteProperty<DatabaseEntity, T> {
    private var dbName: String? = null
    private var held: T = default

    var securityFilter: SecurityFilter? = null
        private set

    fun by(name: String): FieldDelegate<T> = apply { dbName = name }

    fun filter(filter: SecurityFilter): FieldDelegate<T> = apply { securityFilter = filter }

    protected abstract fun read(entity: Entity, name: String): T

    protected abstract fun write(entity: Entity, name: String, value: T)

    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T {
        val entity = thisRef.boundEntity ?: return held
        return read(entity, dbName ?: property.name)
    }

    override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: T) {
        val entity = thisRef.boundEntity
        if (entity != null) {
            write(entity, dbName ?: property.name, value)
        } else {
            held = value
            thisRef.providedProperties.add(property.name)
        }
    }

    /**
     * Gives a pojo the value read from request JSON (also for read-only properties).
     */
    @Suppress("UNCHECKED_CAST")
    fun hold(value: Any?) {
        held = (value ?: default) as T
    }
}

class PrimitiveDelegate<T : Comparable<*>?>(private val defaultValue: T) : FieldDelegate<T>(defaultValue) {
    @Suppress("UNCHECKED_CAST")
    override fun read(entity: Entity, name: String): T = (entity.getProperty(name) ?: defaultValue) as T

    override fun write(entity: Entity, name: String, value: T) {
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value)
    }
}

fun string(): FieldDelegate<String?> = PrimitiveDelegate(null)

fun boolean(): FieldDelegate<Boolean> = PrimitiveDelegate(false)
