package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * A self-hosted Bitbucket Server (Data Center); its url is the server's base URL.
 */
class XdBitBucketStandaloneServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdBitBucketStandaloneServer>()

    override val integrationType: String get() = "BitbucketServer"
}
