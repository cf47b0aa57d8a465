// Stands in for the tracker's platform: the user its GitLab integration acts as.
package jetbrains.charisma.user.integrationUser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdSingletonEntityType

class XdGitLabIntegrationUser(entity: Entity) : XdUser(entity) {
    companion object : XdSingletonEntityType<XdGitLabIntegrationUser>() {
        override fun XdGitLabIntegrationUser.initSingleton() {
            login = "gitlab-integration"
            fullName = "GitLab Integration"
        }
    }
}
