/*
 * A user job backed by an XdUpdateVcsHooksUserJob entity, which may run only when the logged-in
 * user holds the ADMIN_UPDATE_APP permission.
 */
package jetbrains.youtrack.integration.vcs.gap

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.integration.vcs.persistence.job.XdUpdateVcsHooksUserJob

class UpdateVcsHooksUserJob : UserJob() {
    override val xdEntity: XdUpdateVcsHooksUserJob by entityDelegate()

    override fun isOperationPermitted(): Boolean {
        return security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
    }
}
