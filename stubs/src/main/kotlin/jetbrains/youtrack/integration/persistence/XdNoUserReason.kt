// Stands in for the tracker's platform: why a VCS author was not matched to a tracker user.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdNoUserReason(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdNoUserReason>() {
        val VCS_NO_EMAIL by enumField()
        val VCS_NO_USER by enumField()
        val VCS_MULTIPLE_USERS by enumField()
        val VCS_NOT_IN_COMMITTERS_GROUP by enumField()
        val SPACE_NO_ACCESS_TO_PROFILES by enumField()
    }
}
