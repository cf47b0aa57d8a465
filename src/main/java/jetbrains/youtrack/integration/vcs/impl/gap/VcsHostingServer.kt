/*
 * Guards edits and deletion of VCS hosting servers by checking the logged-in user's project
 * permissions. The projects involved are those of the server's changes processors. canUpdate,
 * canUpdateProperty and updateFrom share one helper: it requires the global UPDATE_PROJECT
 * permission, then the same permission in every non-archived project. updateFrom runs that check
 * only on projects whose processors an update would remove, and throws ForbiddenException before
 * any change is applied.
 */
package jetbrains.youtrack.integration.vcs.impl.gap

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.VcsServer
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingServer

import kotlin.reflect.KProperty1

abstract class VcsHostingServer<Type : VcsHostingChangesProcessor> : VcsServer<Type>() {

    override val xdEntity: XdVcsHostingServer by entityDelegate()

    open val isPredefined: Boolean = false

    override fun canUpdate(): Boolean {
        // Predefined servers are never editable. Otherwise every project attached through a
        // processor must pass the access check, and processors with no project are dropped by
        // mapNotNull.
        return !isPredefined && run {
            val projects = changesProcessors.mapNotNull { it.project }
            projects.asSequence().hasUpdateAccessInAllAffectedProjects()
        }
    }

    fun canDelete(): Boolean {
        val projects = changesProcessors.mapNotNull { it.project }
        // Per-project access here goes through isAccessible(Operation.UPDATE). A server with no
        // attached projects can be deleted by anyone holding the global UPDATE_PROJECT permission.
        return security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) &&
                (projects.isEmpty() || projects.all { it.archived || it.xdEntity.isAccessible(Operation.UPDATE) })
    }

    override fun updateFrom(that: Entity) {
        if (that.provides(VcsServer<*>::changesProcessors)) {
            val existingProcessors = changesProcessors.map { it.xdEntity }
            val thatProcessors = (that as VcsServer<*>).changesProcessors.map { it.xdEntity }
            // Only dropped processors are checked. For example, existing {A, B} and incoming {B,
            // C} yield just A's project.
            val removed = (existingProcessors - thatProcessors).map { processor ->
                XodusDatabase.wrap(Project::class.java, processor.project.entity)
            }
            // Throwing before super.updateFrom means a rejected request applies none of the
            // incoming values.
            if (!removed.asSequence().hasUpdateAccessInAllAffectedProjects()) {
                throw ForbiddenException()
            }
        }
        super.updateFrom(that)
    }

    /**
     * url and sslKey need update rights in the attached projects, even on predefined servers.
     * Other properties fall back to VcsServer's canUpdate, not this class's override.
     */
    fun canUpdateProperty(property: KProperty1<*, *>): Boolean =
        when (property.name) {
            "url", "sslKey" -> changesProcessors.mapNotNull { it.project }.asSequence().hasUpdateAccessInAllAffectedProjects()
            else -> super.canUpdate()
        }
}

/**
 * An empty sequence gives true once the global permission holds, and archived projects are
 * skipped.
 */
internal fun Sequence<Project>.hasUpdateAccessInAllAffectedProjects(): Boolean {
    val currentUser: XdUser = loggedInUser
    return security.hasPermission(currentUser, Permission.UPDATE_PROJECT) &&
            all { it.archived || security.hasPermission(currentUser, Permission.UPDATE_PROJECT, it.xdEntity) }
}
