package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdRequiredLink

/**
 * A Space repository connected to a project. The path is "projectKey/repository"; the hook id is
 * the id of the application webhook and the secret is that webhook's signing key.
 */
class XdSpaceChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdSpaceChangesProcessor>()

    override var server: XdSpaceServer by xdRequiredLink(XdSpaceServer)

    /**
     * A Space processor has no credentials of its own: it uses those of its server's application.
     */
    override val credentials: CredentialsDTO get() = CredentialsDTO(server.clientId, server.clientSecret)

    /**
     * The credentials change only with the server.
     */
    override fun hasChangesInCredentials(): Boolean = hasChanges(XdSpaceChangesProcessor::server)
}
