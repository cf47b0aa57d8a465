/*
 * Connects Space-hosted repositories to the generic VCS hosting service, and converts Space
 * mention syntax in messages into markdown links. Creating a hook enforces monitored branches for
 * flagged repository paths, issues a new webhook secret, and finds the server's Space application
 * id before handing over to the base class. Incoming application webhooks are sent by event type
 * to either the changes consumer or the code review consumer. Importing and single-commit lookups
 * both go through a changes consumer built for each processor.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import java.net.URI
import java.util.UUID

import javax.ws.rs.BadRequestException
import javax.ws.rs.ClientErrorException
import javax.ws.rs.NotFoundException

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.impl.VcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.space.api.CodeReviewEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.CodeReviewUpdatedWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.CodeReviewWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.RepoHeadsWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceApp
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceApplicationWebHookPayload
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceApps
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceClient
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceVCSRest
import jetbrains.youtrack.integration.vcs.impl.space.api.api
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer
import jetbrains.youtrack.integration.vcs.plugin.VCSFeatureFlagsConfiguration
import jetbrains.youtrack.integration.vcs.plugin.spaceRequireMonitoredBranchesFlag

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Service

@Service("spaceVCSService")
class SpaceService : VcsHostingService<XdSpaceChangesProcessor, SpaceVCSRest>() {
    override val integrationType: String
        get() = "Space"

    override val entityType: XdSpaceChangesProcessor.Companion
        get() = XdSpaceChangesProcessor

    override val queryAll: XdQuery<XdSpaceChangesProcessor>
        get() = XdSpaceChangesProcessor.all()

    override fun rest(processor: XdSpaceChangesProcessor): SpaceVCSRest =
        SpaceVCSRest(processor)

    fun api(server: XdSpaceServer): SpaceClient = server.api()

    override fun getSystemPropertyName() = "jetbrains.youtrack.disableSpaceVCSIntegration"

    /**
     * The shared fields are filled by tweakChangeDto first, and the id is set afterwards, so the
     * commit version is always the id returned.
     */
    override fun mapChange(change: XdVcsChange): SpaceChangeDTO {
        val dto = SpaceChangeDTO()
        tweakChangeDto(change, dto)
        dto.id = change.version
        return dto
    }

    override val urlProvider: SpaceUrlProvider = SpaceUrlProvider

    override fun tryExtractCredentials(processor: XdSpaceChangesProcessor, serverURL: String): CredentialsDTO? {
        val server: XdSpaceServer = XdSpaceServer.all().toList().firstOrNull { e ->
            serverURL.startsWith(e.url.removeSuffix("/"), true)
        } ?: return null
        return CredentialsDTO(server.clientId, server.clientSecret)
    }

    // Space git hosts carry a "git." prefix that is not part of the server address
    override fun extractFromURI(uri: URI): String {
        val result = super.extractFromURI(uri)
        return if (uri.host.startsWith("git.")) result.replace("git.", "") else result
    }

    override fun newImporter(processor: XdSpaceChangesProcessor): VcsDataImporter =
        SpaceImporter(spaceChangesConsumer(processor), rest(processor), processor)

    override fun tryFindChange(processor: XdSpaceChangesProcessor, hash: String, change: VcsChange?): CommonChangeDTO? =
        spaceChangesConsumer(processor).findCommit(hash)

    override fun createHook(processor: XdSpaceChangesProcessor) {
        if (spaceRequireMonitoredBranchesFlag.isEnabled &&
            VCSFeatureFlagsConfiguration.MONITORED_SPACE_REPO_PATHS.contains(processor.path)
        ) {
            if (processor.branch.isNullOrBlank()) {
                // Only a processor that is still new may be given the default branches; an
                // existing processor with a blank branch for a monitored path is rejected.
                if (!processor.isNew) {
                    throw BadRequestException(
                        "Space integration" +
                                " with repository ${processor.path}" +
                                " without monitored branches is not allowed."
                    )
                }
                // new integrations default to monitoring both `main` and `master`
                processor.branch = "+:refs/heads/main\n+:refs/heads/master"
            }
        }
        // Any IllegalArgumentException from application setup or from the base hook creation is
        // reported to the caller as 404.
        try {
            // A new random secret is assigned on every call, before the base class creates the
            // hook that uses it.
            processor.secret = UUID.randomUUID().toString()
            // The application lookup runs only while the server has no appId, so it happens at
            // most once per server.
            if (processor.server is XdSpaceServer && (processor.server as XdSpaceServer).appId == null) {
                setupApplication(processor.server as XdSpaceServer)
            }
            super.createHook(processor)
        } catch (e: IllegalArgumentException) {
            throw NotFoundException()
        }
    }

    /**
     * Pages through the Space applications in steps of 100 until one has the server's clientId.
     * With totalCount 250 it fetches pages at skip 0, 100, 200 and 300, then stops because 300 is
     * greater than 250. If nothing matches it throws BadRequestException; otherwise it stores the
     * app's id and name on the server.
     */
    fun setupApplication(xdSpaceServer: XdSpaceServer) {
        val client = api(xdSpaceServer)
        var skip = 0
        var appsPager = applications(client, skip)
        var app: SpaceApp? = null
        while (app == null && skip <= appsPager.totalCount) {
            app = appsPager.data.firstOrNull { it.clientId == xdSpaceServer.clientId }
            if (app == null) {
                skip += 100
                appsPager = applications(client, skip)
            }
        }
        if (app == null) {
            throw BadRequestException()
        }
        xdSpaceServer.appId = app.id
        xdSpaceServer.appName = app.name
    }

    /**
     * The checks run in order. A redirect on a method other than GET or HEAD, or a 404 whose body
     * is not JSON, is reported as a wrong repository URL. Any other failure carries the error body
     * text and status code. A successful response is expected to have a body.
     */
    private fun applications(client: SpaceClient, skip: Int): SpaceApps {
        val response = client.getApplications(skip = skip).execute()

        response.raw().apply {
            if (isRedirect && request.method !in setOf("GET", "HEAD")) {
                throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
            }
        }
        // The media type is reduced to type/subtype so that parameters such as charset do not
        // affect the JSON comparison.
        val contentType = response.raw().body?.contentType()?.let { "${it.type}/${it.subtype}" } ?: "unknown"
        if (response.raw().code == 404 && contentType != "application/json") {
            throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
        }
        if (!response.isSuccessful) {
            response.errorBody()?.let { throw ClientErrorException(it.string(), response.code()) }
                ?: throw ClientErrorException(response.code())
        }

        return response.body()!!
    }

    /**
     * Payloads other than Space application webhooks, and application events of any other kind,
     * are only logged as warnings.
     */
    override fun consume(processor: XdSpaceChangesProcessor, payload: Any) {
        if (payload is SpaceApplicationWebHookPayload) {
            val event = payload.payload
            if (event is RepoHeadsWebhookEvent) {
                SpaceApplicationChangesConsumer(this, processor).consume(event)
            } else if (event is CodeReviewWebhookEvent || event is CodeReviewUpdatedWebhookEvent) {
                // Both code review event kinds go to the same consumer through the shared
                // CodeReviewEvent type.
                SpaceApplicationPullRequestsConsumer(this, processor).consume(event as CodeReviewEvent)
            } else {
                logger.warn("Unknown payload type for space application webhook")
            }
        } else {
            logger.warn("Unknown webhook type")
        }
    }

    /**
     * Builds a new consumer on each call; newImporter and tryFindChange both use it.
     */
    protected open fun spaceChangesConsumer(processor: XdSpaceChangesProcessor): SpaceApplicationChangesConsumer =
        SpaceApplicationChangesConsumer(this, processor)
}

private const val PROJECT_NAME = "[a-zA-Z0-9_-]+"

val ISSUES_TEMPLATE: (String, String, String, String) -> String = { url, value, projectKey, number ->
    "[$value]($url/p/${projectKey.removeSuffix("-t")}/issues/${number})"
}

/**
 * Links code reviews to their timeline page after removing the "-cr" suffix from the key.
 */
val CR_TEMPLATE: (String, String, String, String) -> String = { url, value, projectKey, number ->
    "[$value]($url/p/${projectKey.removeSuffix("-cr")}/reviews/${number}/timeline)"
}
/**
 * Links merge requests to their files page after removing the "-mr" suffix from the key.
 */
val MR_TEMPLATE: (String, String, String, String) -> String = { url, value, projectKey, number ->
    "[$value]($url/p/${projectKey.removeSuffix("-mr")}/reviews/${number}/files)"
}

/**
 * The project name is greedy and may contain hyphens, so "ABC-T-12" captures the key "ABC-T" and
 * the number "12". The number may be empty.
 */
private val ENTITIES_MENTIONS = Regex("""($PROJECT_NAME)-(\d*)""", RegexOption.IGNORE_CASE)
private val USERS_MENTIONS = Regex("@\\{[^,]+,([^,]+),[^,]+,[^,]+}")


/**
 * User mentions are simplified before entity mentions become links.
 */
fun String.addPreviewsForSpaceItems(url: String): String {
    fun String.transformToLinks(regex: Regex): String {
        return this.replace(regex) {
            val projectKey = it.destructured.component1()
            val number = it.destructured.component2()

            val begin = it.range.first
            val end = it.range.last
            val beforeMatch = this.substring(0, begin).trim()
            // in case of markdown link should be excluded
            val afterMatch = this.substring(end, this.length - 1).trim()
            if (beforeMatch.endsWith("[") || afterMatch.startsWith("]")) {
                return@replace it.value
            }

            when {
                // The suffix test ignores case and the key is lowercased, but the link text keeps
                // the original spelling of the match. Keys with any other suffix are left
                // unchanged.
                projectKey.endsWith("-T", true) -> ISSUES_TEMPLATE(url, it.value, projectKey.lowercase(), number)
                projectKey.endsWith("-CR", true) -> CR_TEMPLATE(url, it.value, projectKey.lowercase(), number)
                projectKey.endsWith("-MR", true) -> MR_TEMPLATE(url, it.value, projectKey.lowercase(), number)
                else -> it.value
            }
        }
    }

    // trick, replace users mentions
    val usersReplacedMessage = this.replace(USERS_MENTIONS, "@$1")

    return usersReplacedMessage.transformToLinks(ENTITIES_MENTIONS)
}
