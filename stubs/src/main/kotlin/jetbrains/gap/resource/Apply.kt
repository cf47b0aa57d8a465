// Stands in for the tracker platform's REST framework (gap): copying a provided property from a pojo.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1

/**
 * Sets the property from `that` when the request provided it.
 */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> E.apply(that: Entity, property: KMutableProperty1<E, T>) {
    if (that.provides(property)) {
        property.set(this, property.get(that as E))
    }
}
