package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdRequiredLink

/**
 * A GitLab project, "group/subgroup/project" in path, reached with an access token of a user who
 * may manage its webhooks. Its build processors turn the project's CI jobs into builds.
 */
class XdGitLabChangesProcessor(entity: Entity) : XdVcsHostingChangesProcessor(entity) {
    companion object : XdNaturalEntityType<XdGitLabChangesProcessor>()

    /**
     * The access token sent as "PRIVATE-TOKEN: <token>".
     */
    var token by xdNullableProp<String>()

    override var server: XdGitLabServer by xdRequiredLink(XdGitLabServer)

    /**
     * The build processors of this processor; each one's processor is this one.
     */
    val buildProcessors by xdLinks(XdGitLabBuildProcessor)

    override val credentials: CredentialsDTO get() = CredentialsDTO(token)

    override fun hasChangesInCredentials(): Boolean = hasChanges(XdGitLabChangesProcessor::token)
}
