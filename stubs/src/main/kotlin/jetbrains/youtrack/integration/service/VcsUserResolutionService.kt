// Stands in for the tracker's platform: matches VCS authors to tracker users.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.query.asSequence

/**
 * A VCS name matches a user whose email or login equals it, ignoring case. No match gives the
 * noUser reason, several matches the multiUser one. The stand-in keeps no committers group, so
 * notCommitter is never given.
 */
open class VcsUserResolutionService {

    fun resolveUser(
        processor: XdVcsChangeProcessor,
        displayName: String,
        vcsNames: List<String>,
        noUser: XdNoUserReason,
        multiUser: XdNoUserReason,
        notCommitter: XdNoUserReason
    ): UserResolution {
        val names = vcsNames.filter { it.isNotBlank() }
        val users = XdUser.all().asSequence().filter { user ->
            names.any { it.equals(user.email, true) || it.equals(user.login, true) }
        }.toList()
        return when (users.size) {
            0 -> UserResolution(null, displayName, noUser, null)
            1 -> UserResolution(users.single(), displayName, null, null)
            else -> UserResolution(null, displayName, multiUser, users)
        }
    }

    /**
     * By email (may be "") and login; the login, else the email, is the name shown.
     */
    fun resolveUser(
        processor: XdVcsChangeProcessor,
        email: String,
        login: String?,
        noUser: XdNoUserReason,
        multiUser: XdNoUserReason,
        notCommitter: XdNoUserReason
    ): UserResolution =
        resolveUser(processor, login ?: email, listOfNotNull(email, login), noUser, multiUser, notCommitter)
}

val vcsUserResolutionService = VcsUserResolutionService()
