// Stands in for the tracker platform's persistence: raw property access by name.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    fun set(entity: Entity, name: String, value: Comparable<*>?): Any? =
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value)

    fun <T> get(entity: Entity, name: String, type: Class<T>, default: T?): Any? = entity.getProperty(name) ?: default
}
