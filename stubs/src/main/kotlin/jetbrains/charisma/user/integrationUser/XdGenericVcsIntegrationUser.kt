// Stands in for the tracker's platform: the user its VCS integration acts as.
package jetbrains.charisma.user.integrationUser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdSingletonEntityType

class XdGenericVcsIntegrationUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdGenericVcsIntegrationUser>() {
        override fun XdGenericVcsIntegrationUser.initSingleton() {
            login = "vcs-integration"
            fullName = "VCS Integration"
        }
    }
}
