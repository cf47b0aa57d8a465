// Stands in for the tracker platform's REST framework: the typed entity of a REST wrapper, in the forms
// `entityDelegate<Wrapper, XdFoo>()` and `entityDelegate(this)`.
@file:JvmName("EntityDelegates")

package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlin.properties.ReadOnlyProperty

@Suppress("UNCHECKED_CAST")
fun <R : DatabaseEntity, T : XdEntity> entityDelegate(): ReadOnlyProperty<R, T> =
    ReadOnlyProperty { thisRef, _ -> thisRef.boundXdEntity() as T }

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun <R : DatabaseEntity, T : XdEntity> entityDelegate(owner: R): ReadOnlyProperty<R, T> =
    ReadOnlyProperty { thisRef, _ -> thisRef.boundXdEntity() as T }
