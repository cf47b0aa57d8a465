/*
 * Exposes the stored VCS hosting servers as a REST collection under
 * admin/integrations/vcsHostingServers. It mirrors the processors resource:
 * XodusRootEntitySequenceResource handles entity access through gapStoreProvider and the
 * XdVcsHostingServer companion, while the two overrides here decide which permissions are needed
 * to read and to change servers.
 */
package jetbrains.youtrack.integration.vcs

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingServer

import org.springframework.stereotype.Service

@Service
@Path("admin/integrations/vcsHostingServers")
class VCSHostingServersResource : XodusRootEntitySequenceResource<XdVcsHostingServer>(
        gapStoreProvider,
        XdVcsHostingServer.Companion
) {
    /**
     * Either permission is enough to read, the same rule the processors resource uses; each one is
     * checked for the logged-in user.
     */
    override fun assertAccess() = security.run {
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_READ_APP) || hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
    }

    /**
     * Changes need UPDATE_PROJECT, as for processors; ADMIN_READ_APP alone allows reading only.
     */
    override fun assertUpdateAccess() = security.run {
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
    }
}
