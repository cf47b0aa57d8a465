// Stands in for the tracker's platform: the base entity of the servers its integrations talk to.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdProp

/**
 * A server changes come from; changes processors link to it. A disabled server's hooks are
 * refused.
 */
abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsServer>()

    open var url by xdProp("")
    var enabled by xdProp(true)

    open val isEnabled: Boolean get() = enabled
}
