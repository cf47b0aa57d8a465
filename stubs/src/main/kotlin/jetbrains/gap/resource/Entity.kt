// Stands in for the tracker platform's REST framework (gap): the base of every REST-side object.
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonIgnore
import kotlin.reflect.KProperty

/**
 * A REST-side object: either a wrapper bound to a stored entity, or a pojo read from request JSON
 * that remembers which properties the request provided.
 */
abstract class Entity {
    @get:JsonIgnore
    val providedProperties: MutableSet<String> = HashSet()

    fun provides(property: KProperty<*>): Boolean = property.name in providedProperties

    /**
     * Applies what `that` (a pojo of the same class) provides. Each class applies its own fields.
     */
    open fun updateFrom(that: Entity) {}

    open fun canUpdate(): Boolean = true
}
