// Stands in for the tracker's platform: the common base of stored changes and pull requests.
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp
import kotlinx.dnq.xdRequiredLink

/**
 * Something a changes processor brought in: the processor it came through, its branch and the
 * number of files it touches (-1 when unknown).
 */
abstract class XdAbstractVcsItem(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractVcsItem>()

    var processor: XdVcsChangeProcessor by xdRequiredLink(XdVcsChangeProcessor)
    var branch by xdNullableProp<String>()
    var files by xdProp(0)
}
