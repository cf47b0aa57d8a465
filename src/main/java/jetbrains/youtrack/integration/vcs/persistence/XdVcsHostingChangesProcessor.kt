package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp
import kotlinx.dnq.xdRequiredLink

/**
 * A repository on a hosting server connected to a project: changes and pull requests arrive
 * through the webhook the module creates on the server for it.
 */
abstract class XdVcsHostingChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdNaturalEntityType<XdVcsHostingChangesProcessor>()

    /**
     * The repository path on the server, e.g. "owner/repo".
     */
    var path by xdNullableProp<String>()

    /**
     * The branch specification, one rule a line; null or empty admits every branch.
     */
    var branch by xdNullableProp<String>()

    /**
     * The secret the server signs (or sends) its webhook calls with; renewed on each hook creation.
     */
    var secret by xdNullableProp<String>()

    /**
     * The id of the webhook on the server.
     */
    var hookId by xdNullableProp<String>()

    /**
     * A remote id of the repository, where the hosting kind keeps one; cleared on a path change.
     */
    var id by xdNullableProp<String>()

    var enabled by xdProp(true)

    /**
     * Enabled itself and on an enabled server.
     */
    open val isEnabled: Boolean get() = enabled && server.isEnabled

    /**
     * Narrowed by each hosting kind to its own server type.
     */
    open val server: XdVcsHostingServer by xdRequiredLink(XdVcsHostingServer)

    /**
     * The API key of the processor, made when its hook is first created.
     */
    var apiKey by xdLink(XdApiKey)

    var changesProcessingOption by xdLink(XdVcsChangesProcessingOption)

    var skipLookupIssuesInBranchName by xdProp(false)

    /**
     * Set on processors made before pull requests were supported.
     */
    var oldIntegration by xdNullableProp<Boolean>()

    /**
     * Null while adding pull request support was not tried yet, then whether it failed.
     */
    var migrationFailed by xdNullableProp<Boolean>()

    /**
     * The credentials the processor talks to its server with.
     */
    abstract val credentials: CredentialsDTO

    /**
     * Whether the credentials changed in the current transaction.
     */
    abstract fun hasChangesInCredentials(): Boolean

    /**
     * The repository on its server, for logs.
     */
    override val debugDestinationUrl: String get() = "${server.url.removeSuffix("/")}/${path ?: ""}"

    /**
     * Besides the projects, the repository, the server and the credentials are recorded.
     */
    override val hasSensitiveChanges: Boolean
        get() = super.hasSensitiveChanges || hasChanges(XdVcsHostingChangesProcessor::path) ||
                hasChanges(XdVcsHostingChangesProcessor::server) || hasChangesInCredentials()

    /**
     * Whether the issue belongs to the processor's project or to one of its related projects.
     */
    fun isRelatedFor(issue: XdIssue): Boolean =
        issue.project == project || relatedProjects.asSequence().contains(issue.project)
}
