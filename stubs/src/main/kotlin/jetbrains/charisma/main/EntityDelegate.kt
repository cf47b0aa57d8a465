// Stands in for the tracker platform's REST framework: the typed entity of a REST wrapper.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlin.properties.ReadOnlyProperty

/**
 * `override val xdEntity: XdFoo by entityDelegate()` or `by entityDelegate<XdFoo>()`: the entity
 * the wrapper is bound to, typed.
 */
@Suppress("UNCHECKED_CAST", "unused")
fun <T : XdEntity> DatabaseEntity.entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> =
    ReadOnlyProperty { thisRef, _ -> thisRef.boundXdEntity() as T }
