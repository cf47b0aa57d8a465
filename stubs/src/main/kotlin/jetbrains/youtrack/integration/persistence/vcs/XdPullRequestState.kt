// Stands in for the tracker's platform: the state of a stored pull request.
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdPullRequestState(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdPullRequestState>() {
        val OPEN by enumField()
        val MERGED by enumField()
        val DECLINED by enumField()
    }
}
