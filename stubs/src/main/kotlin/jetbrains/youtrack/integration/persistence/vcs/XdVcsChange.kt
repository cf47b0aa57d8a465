// Stands in for the tracker's platform: a stored VCS change (commit).
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdNullableProp
import org.joda.time.DateTime

/**
 * A commit: its version (hash), date, message and author. processor is the main processor it came
 * through; processors holds every processor that brought it.
 */
class XdVcsChange(entity: Entity) : XdAbstractVcsItem(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>() {
        fun filterByMainProcessor(processor: XdVcsChangeProcessor): XdQuery<XdVcsChange> =
            filter { it.entity.getLink("processor") == processor.entity }
    }

    var version by xdNullableProp<String>()
    var date by xdNullableProp<DateTime>()
    var comment by xdNullableProp<String>()
    var user by xdLink(XdUser)

    /**
     * The author's name in the VCS.
     */
    var userName by xdNullableProp<String>()
    val processors by xdLinks(XdVcsChangeProcessor)
}
