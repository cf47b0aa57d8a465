// Stands in for the tracker's platform: its project entity.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

/**
 * A project: its issues are the issues linked to it; its managers hold UPDATE_PROJECT in it.
 */
open class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>()

    var name by xdProp("")
    var shortName by xdProp("")
    var archived by xdProp(false)
    val managers by xdLinks(XdUser)

    val issues: XdQuery<XdIssue> get() = XdIssue.filter { it.project == this@XdProject }
}
