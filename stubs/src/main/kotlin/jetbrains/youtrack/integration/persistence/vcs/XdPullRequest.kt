// Stands in for the tracker's platform: a stored pull (merge) request.
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdNullableProp

/**
 * A pull request: its number on the hosting server (id), state, title, description, author and
 * the user who changed it last; branch is its target branch.
 */
class XdPullRequest(entity: Entity) : XdAbstractVcsItem(entity) {
    companion object : XdNaturalEntityType<XdPullRequest>()

    var id by xdNullableProp<String>()
    var state by xdLink(XdPullRequestState)
    var title by xdNullableProp<String>()
    var description by xdNullableProp<String>()
    var createdDate by xdNullableProp<Long>()
    var author by xdLink(XdUser)
    var authorName by xdNullableProp<String>()
    var changedBy by xdLink(XdUser)
    var changedByName by xdNullableProp<String>()
}
