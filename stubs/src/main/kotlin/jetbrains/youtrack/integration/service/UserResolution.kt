// Stands in for the tracker's platform: the outcome of matching a VCS author to a tracker user.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason

/**
 * The user found (or null with the reason), the author's name as the VCS gives it, and the users
 * that matched when there were several.
 */
class UserResolution(
    val user: XdUser?,
    val displayName: String,
    val noUserReason: XdNoUserReason?,
    val candidates: List<XdUser>?
)
