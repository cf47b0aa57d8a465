// Stands in for the tracker platform's REST framework: what the entity resources read the store through.
package jetbrains.charisma.main

import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import kotlinx.dnq.XdEntityType

class GapStoreProvider {
    /**
     * The TypeMapping bean of the entity type a resource serves.
     */
    fun typeMappingOf(entityType: XdEntityType<*>): TypeMapping =
        XodusDatabase.typeMappings().firstOrNull { it.baseEntityType == entityType }
            ?: throw IllegalStateException("No type mapping for $entityType")
}

val gapStoreProvider = GapStoreProvider()

/**
 * Shows the value to everyone.
 */
fun noopSecurityFilter(): SecurityFilter = SecurityFilter { _, _ -> true }
