// Stands in for the tracker's platform: the user its Gitea integration acts as.
package jetbrains.charisma.user.integrationUser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdSingletonEntityType

class XdGiteaIntegrationUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdGiteaIntegrationUser>() {
        override fun XdGiteaIntegrationUser.initSingleton() {
            login = "gitea-integration"
            fullName = "Gitea Integration"
        }
    }
}
