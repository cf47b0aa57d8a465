// Stands in for the tracker's platform: its notification settings (one entity).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdSingletonEntityType
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp

/**
 * The notification settings: the tracker's base URL (the one its links and callbacks use) and
 * whether comments from external systems are notified about.
 */
class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationsConfig>()

    var notifyExternalComments by xdProp(false)
    var baseUrl by xdNullableProp<String>()
}
