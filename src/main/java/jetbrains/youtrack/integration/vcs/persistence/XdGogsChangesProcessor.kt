package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdNullableProp

/**
 * A repository on a Gogs server. Open: a Gitea processor is a Gogs processor too, since Gitea
 * speaks the same API and the Gogs REST client serves both. Its server is an XdGogsServer (or, for
 * the Gitea kind, an XdGiteaServer).
 */
open class XdGogsChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGogsChangesProcessor>()

    /**
     * The access token sent as "Authorization: token <token>".
     */
    var token by xdNullableProp<String>()

    override val credentials: CredentialsDTO get() = CredentialsDTO(token)

    override fun hasChangesInCredentials(): Boolean = hasChanges(XdGogsChangesProcessor::token)
}
