package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdSingletonEntityType

/**
 * The one server of the generic kind: its processors receive changes from any sender that posts
 * them to their webhook URL, and nothing is called on a remote server.
 */
class XdGenericVcsChangesServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdSingletonEntityType<XdGenericVcsChangesServer>()

    override val integrationType: String get() = "Generic"
}
