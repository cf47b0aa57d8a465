package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A Gogs server; its url is the base the API lives under ("<url>/api/v1").
 */
class XdGogsServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdGogsServer>()

    override val integrationType: String get() = "Gogs"
}
