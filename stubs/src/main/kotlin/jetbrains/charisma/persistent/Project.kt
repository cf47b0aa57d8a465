// Stands in for the tracker's platform: the REST wrapper of a project.
package jetbrains.charisma.persistent

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * A project; the logged-in user may update it when it is not archived and he holds
 * UPDATE_PROJECT in it.
 */
open class Project : DatabaseEntity() {
    override val xdEntity: XdProject by entityDelegate()

    val archived: Boolean get() = xdEntity.archived

    override fun canUpdate(): Boolean =
        !archived && security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, xdEntity)
}
