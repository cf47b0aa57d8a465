package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A Gitea server; its url is the base the API lives under ("<url>/api/v1"). Not a kind of
 * XdGogsServer, so XdGogsServer.all() stays Gogs-only.
 */
class XdGiteaServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdGiteaServer>()

    override val integrationType: String get() = "Gitea"
}
