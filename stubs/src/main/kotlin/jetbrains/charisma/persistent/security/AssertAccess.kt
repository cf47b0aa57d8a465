// Stands in for the tracker platform's access assertion of REST resources.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException

fun assertAccess(accessible: Boolean) {
    if (!accessible) throw ForbiddenException()
}
