package jetbrains.youtrack.integration.vcs.impl.gap

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

/**
 * Requires global UPDATE_PROJECT, then the same permission per project, skipping archived ones. An
 * empty sequence passes on the global permission alone.
 */
internal fun Sequence<Project>.hasUpdateAccessInAllAffectedProjects(): Boolean {
    val currentUser: XdUser = loggedInUser
    return security.hasPermission(currentUser, Permission.UPDATE_PROJECT) &&
            all { it.archived || security.hasPermission(currentUser, Permission.UPDATE_PROJECT, it.xdEntity) }
}
