// Stands in for the tracker platform's REST framework: getFromPojoOrFind in its plain-function form.
@file:JvmName("GetFromPojoOrFindFunction")

package jetbrains.youtrack.gaprest.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty1

fun <E : DatabaseEntity, T> getFromPojoOrFind(pojo: E, property: KProperty1<E, T>, find: Boolean): T =
    pojo.getFromPojoOrFind(property, find)
