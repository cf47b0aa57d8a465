package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableProp

/**
 * A Space server. The module talks to it as a Space application: clientId and clientSecret are
 * the application's credentials, which obtain a client-credentials token; appId and appName are
 * read from the server's application list when the server is set up (SpaceAppListener).
 */
class XdSpaceServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdSpaceServer>()

    var clientId by xdNullableProp<String>()

    var clientSecret by xdNullableProp<String>()

    /**
     * The id of the application whose clientId matches; null until the server is set up.
     */
    var appId by xdNullableProp<String>()

    var appName by xdNullableProp<String>()

    override val integrationType: String get() = "Space"
}
