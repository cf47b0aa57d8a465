// Stands in for the tracker platform's REST framework (gap over the entity store): the wrapper of an enum entity.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEnumEntity

abstract class EnumXdEntity : DatabaseEntity() {
    val name: String? get() = (xdEntity as? XdEnumEntity)?.name
}
