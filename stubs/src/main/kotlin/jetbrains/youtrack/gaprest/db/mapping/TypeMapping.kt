// Stands in for the tracker platform's REST framework (gap over the entity store): which wrapper class serves which stored type.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

/**
 * A bean mapping the stored entities of [baseEntityType] (and its subtypes) to wrapper classes.
 */
interface TypeMapping {
    val allTypes: Set<Class<out DatabaseEntity>>
    val baseEntityType: XdEntityType<*>
    val baseType: Class<out DatabaseEntity>

    fun wrap(it: Entity): DatabaseEntity
}
