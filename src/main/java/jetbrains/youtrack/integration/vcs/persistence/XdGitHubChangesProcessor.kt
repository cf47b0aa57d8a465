package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdRequiredLink

/**
 * A GitHub repository, "owner/name" in path, reached with the OAuth token of a user with admin
 * rights on it (the webhook is made with it).
 */
class XdGitHubChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGitHubChangesProcessor>()

    var oauthToken by xdNullableProp<String>()

    override var server: XdGitHubServer by xdRequiredLink(XdGitHubServer)

    override val credentials: CredentialsDTO get() = CredentialsDTO(oauthToken)

    override fun hasChangesInCredentials(): Boolean = hasChanges(XdGitHubChangesProcessor::oauthToken)
}
