// Stands in for the tracker platform's REST framework (gap): a computed read-only property of a REST wrapper.
package jetbrains.gap.resource.metadata

import kotlin.properties.ReadOnlyProperty

fun <T> readOnlyDelegate(getter: () -> T): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, _ -> getter() }
