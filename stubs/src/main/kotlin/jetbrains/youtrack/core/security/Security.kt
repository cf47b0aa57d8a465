// Stands in for the tracker platform's security: who holds which permission, and who is logged in.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

/**
 * An administrator holds every permission. Any other user holds UPDATE_PROJECT in the projects
 * he manages, and, without a project named, when he manages some project.
 */
object security {
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject? = null): Boolean {
        if (user.admin) return true
        return when (permission) {
            Permission.UPDATE_PROJECT -> if (project != null) user in project.managers
            else XdProject.all().asSequence().any { user in it.managers }
            else -> false
        }
    }
}

/**
 * The principal of the current thread: the request's user, the job's user, or a temporary one.
 */
object principalManager {
    private val server = ThreadLocal<XdUser?>()
    private val temporary = ThreadLocal.withInitial<ArrayDeque<XdUser>> { ArrayDeque() }

    var serverPrincipal: XdUser?
        get() = server.get()
        set(value) = server.set(value)

    /**
     * Temporary principals nest: unset returns to the one set before.
     */
    fun setTemporaryServerPrincipal(user: XdUser) = temporary.get().addLast(user)

    fun unsetTemporaryServerPrincipal() {
        temporary.get().removeLastOrNull()
    }

    internal val principal: XdUser? get() = temporary.get().lastOrNull() ?: server.get()
}

val loggedInUser: XdUser
    get() = principalManager.principal ?: throw IllegalStateException("No user is logged in")

/**
 * Whether the logged-in user may do [operation] on this entity: for a project, UPDATE_PROJECT in
 * it; any other entity is accessible.
 */
fun XdEntity.isAccessible(operation: Operation): Boolean = when (operation) {
    Operation.UPDATE -> (this as? XdProject)?.let { security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, it) } ?: true
}
