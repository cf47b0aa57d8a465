// Stands in for the tracker platform's REST framework (gap over the entity store): copying a provided link from a pojo.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import kotlin.reflect.KMutableProperty1

/**
 * Sets the link from `that` when the request provided it; the delegate links the bound entities.
 */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> E.applyLink(that: Entity, property: KMutableProperty1<E, T>) {
    if (that.provides(property)) {
        property.set(this, property.get(that as E))
    }
}
