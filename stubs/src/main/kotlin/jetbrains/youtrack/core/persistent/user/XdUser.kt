// Stands in for the tracker's platform: its user entity.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp

/**
 * A tracker user, known by login. An administrator holds every permission; other users get
 * theirs per project (XdProject.managers), as the security stand-in reads them. The password
 * serves its HTTP Basic authentication.
 */
open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>()

    var login by xdProp("")
    var fullName by xdProp("")
    var email by xdNullableProp<String>()
    var password by xdNullableProp<String>()
    var admin by xdProp(false)
}
