/*
 * Receives webhook POSTs from several VCS hosts (Gogs, Gitea, GitLab, Bitbucket Cloud and Server,
 * a generic format, GitHub and Space), one route per host, each keyed by a changes-processor id.
 * Each endpoint loads its processor with getProcessor and, when a servlet request is present,
 * checks the call with that host's scheme: an HMAC signature, a shared token or the caller's IP
 * address. It then passes the raw body and a parser to receive. receive sets the server principal,
 * finds the server entity, records statistics and turns away disabled servers and empty or
 * unparsable bodies. Accepted payloads are queued through consumeAsync on vcsJobProcessor, and the
 * actual processing runs later through the hosting service registry.
 */
package jetbrains.youtrack.integration.vcs

import com.fasterxml.jackson.databind.ObjectMapper

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.user.integrationUser.XdGiteaIntegrationUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.CustomAuthResource
import jetbrains.youtrack.integration.service.VcsJob
import jetbrains.youtrack.integration.service.vcsJobProcessor
import jetbrains.youtrack.integration.vcs.impl.VcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.BitBucketService
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20HookPayload
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandaloneEventPayload
import jetbrains.youtrack.integration.vcs.impl.generic.api.GenericVcsServerWebHook
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaWebhookPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsWebhookPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookPayload
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceApplicationWebHookPayload
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketStandaloneServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabServer
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaServer
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGogsServer
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingServer
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.apache.commons.codec.digest.HmacAlgorithms
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/**
 * Resource receiving webhooks from various VCS providers.
 */
@Component
@RestInternal
@Path("/vcsHooksReceiver")
class VcsHooksReceiverResource : Resource<Entity>, CustomAuthResource {
    /**
     * Qualified mapper used by every jsonUnmarshaller lambda; being lateinit, it must be injected
     * before any endpoint parses a body.
     */
    @Autowired
    @Qualifier("integrationsObjectMapper")
    lateinit var objectMapper: ObjectMapper

    /**
     * Maps a processor to its hosting service; used for the Bitbucket Cloud IP check and again
     * when a queued job runs.
     */
    @Autowired
    lateinit var serviceRegistry: VcsHostingsServiceRegistry

    override fun resolveUser(req: ContainerRequestContext): XdGiteaIntegrationUser {
        return transactional {
            XdGiteaIntegrationUser.get()
        }
    }

    @CustomAuth
    @POST
    @Path("gogs/{id}")
    fun gogs(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        // The processor is resolved before any signature check, so an unknown id yields 404 and a
        // wrong entity type yields 400 first.
        val processor = getProcessor(XdGogsChangesProcessor, id)
        // With no servlet request the whole check is skipped; a processor without a secret gives
        // 400 rather than 401, which keeps misconfiguration apart from a bad signature.
        request?.let {
            val header = it.getHeader(GOGS_SIGNATURE_HEADER)
            val secret = processor.secret ?: throw BadRequestException("Secret not set up")
            if (!checkHmacShaSignature(header, secret, bean)) {
                throw NotAuthorizedException("Invalid request signature")
            }
        }
        return receive(XdGogsServer, processor, bean, jsonUnmarshaller<GogsWebhookPayload>())
    }

    @CustomAuth
    @POST
    @Path("gitea/{id}")
    fun gitea(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        val processor = getProcessor(XdGiteaChangesProcessor, id)

        request?.let {
            // The first non-null header wins, in this order: HTTP_X_GITEA_SIGNATURE,
            // X-Gogs-Signature, X-Gitea-Signature.
            val header =
                it.getHeader(GITEA_SIGNATURE_HEADER) ?: it.getHeader(GOGS_SIGNATURE_HEADER) ?: it.getHeader(
                    GITEA_SIGNATURE_HEADER2
                )

            // When a header exists, the return inside this inline let leaves gitea at once, so the
            // payload-secret fallback below is never reached.
            header?.let { header ->
                val secret = processor.secret ?: throw BadRequestException("Secret not set up")
                if (!checkHmacShaSignature(header, secret, bean)) {
                    throw NotAuthorizedException("Invalid request signature")
                }
                return receive(XdGiteaServer, processor, bean, jsonUnmarshaller<GiteaWebhookPayload>())
            }
        }

        // Without a signature header the secret is compared with the one sent in the payload
        val payload = try {
            // The body is parsed here to read its secret; a parse failure is thrown as 400 rather
            // than becoming receive's BAD_REQUEST response, and the parsed object is reused below
            // so the body is not parsed twice.
            jsonUnmarshaller<GiteaWebhookPayload>()(bean)
        } catch (e: Throwable) {
            throw BadRequestException("Failed to parse payload")
        }
        request?.let {
            // A processor with no secret is rejected even when the payload carries no secret
            // either.
            if (processor.secret == null || processor.secret != payload.secret) {
                throw NotAuthorizedException("Invalid request signature")
            }
        }
        return receive(XdGiteaServer, processor, bean) { payload }
    }

    @CustomAuth
    @POST
    @Path("gitlab/{id}")
    fun gitlab(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        val processor = getProcessor(XdGitLabChangesProcessor, id)
        if (request != null) {
            val secret = processor.secret
            // GitLab sends the configured token as it is, so plain equality is used; a missing
            // header is null and fails the comparison with 401.
            if (secret == null || request.getHeader(GITLAB_TOKEN_HEADER) != secret) {
                throw NotAuthorizedException("Invalid request signature")
            }
        }
        // The body is traced here and again inside receive.
        logger.trace(bean)
        return receive(XdGitLabServer, processor, bean, jsonUnmarshaller<GitLabHookPayload>())
    }

    @CustomAuth
    @POST
    @Path("bitbucket20/{id}")
    fun bitbucket20(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        // Unlike the other endpoints, this check still runs with no request; the service then gets
        // a null address.
        val callerIpAddress = request?.remoteAddr
        val processor = getProcessor(XdBitBucketChangesProcessor, id)

        // The cast expects the registry to return a BitBucketService for this processor; any other
        // service fails with ClassCastException.
        val service = serviceRegistry.serviceOf(processor) as BitBucketService
        if (!service.verifyIncomingIpAddress(callerIpAddress)) {
            processor.logInfo("ip address is not verified as bitbucket cloud: $callerIpAddress")
            throw NotAuthorizedException("Invalid request signature")
        }

        return receive(XdBitBucketCloudServer, processor, bean, jsonUnmarshaller<BitBucket20HookPayload>())
    }

    @CustomAuth
    @POST
    @Path("bitbucketServer/{id}")
    fun bitbucketServer(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        val unmarshaller: (String) -> BitbucketStandaloneEventPayload = jsonUnmarshaller()
        val processor = getProcessor(XdBitbucketStandaloneChangesProcessor, id)

        request?.let {
            val signatureHeader = it.getHeader(BITBUCKET_STANDALONE_SIGN_HEADER)
                ?: throw NotAuthorizedException("No request signature")
            // Strips any prefix up to the first "=", so "sha256=ab12" becomes "ab12"; a value
            // without "=" is kept whole, because substringAfter returns the original string when
            // the delimiter is missing.
            val signature = signatureHeader.substringAfter("=")
            val secret = processor.secret ?: throw BadRequestException("Secret not set up")
            if (!checkHmacShaSignature(signature, secret, bean)) {
                throw NotAuthorizedException("Invalid request signature")
            }
        }

        return receive(XdBitBucketStandaloneServer, processor, bean, unmarshaller)
    }

    @CustomAuth
    @POST
    @Path("generic/{id}")
    fun generic(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        val unmarshaller: (String) -> GenericVcsServerWebHook = jsonUnmarshaller()
        val processor = getProcessor(XdGenericVcsChangesProcessor, id)

        request?.let { req ->
            processor.secret?.takeIf { it.isNotBlank() }?.let {
                val signatureHeader = req.getHeader(YT_SIMPLE_VCS)
                    ?: throw NotAuthorizedException("No request signature")
                val signature = signatureHeader.substringAfter("=")
                if (signature != processor.secret) {
                    throw NotAuthorizedException("Invalid request signature")
                }
            }
        }

        return receive(XdGenericVcsChangesServer, processor, bean, unmarshaller)
    }

    @CustomAuth
    @POST
    @Path("github/{id}")
    fun github(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        val processor = getProcessor(XdGitHubChangesProcessor, id)
        request?.let {
            val secret = processor.secret ?: throw BadRequestException("Processor is not set-up")
            // The SHA-256 header is preferred and checked without naming an algorithm. Only when
            // it is absent is the older header checked with HMAC-SHA1, and if neither is present
            // the call gets 401.
            val signature256 = it.getHeader(GITHUB_SIGN_HEADER)

            if (signature256 != null) {
                if (!checkHmacShaSignature(signature256.substringAfter("="), secret, bean)) {
                    throw NotAuthorizedException("Invalid request signature")
                }
            } else {
                val signature1 = it.getHeader(GITHUB_OLD_SIGN_HEADER)
                    ?: throw NotAuthorizedException("No request signature")
                if (!checkHmacShaSignature(
                        signature1.substringAfter("="),
                        secret,
                        bean,
                        HmacAlgorithms.HMAC_SHA_1
                    )
                ) {
                    throw NotAuthorizedException("Invalid request signature")
                }
            }
        }
        // The identity unmarshaller hands the raw JSON string to the service as the payload,
        // leaving parsing to it.
        return receive(XdGitHubServer, processor, bean) { bean }
    }

    /**
     * Returns a lambda with T fixed at the call site; Jackson exceptions propagate to whoever
     * invokes it, which in receive become 400 responses.
     */
    private inline fun <reified T : Any> jsonUnmarshaller(): (String) -> T =
        { payload -> objectMapper.readValue(payload, T::class.java) }

    /**
     * A missing id gives 404 and an entity of another type gives 400. The message drops the first
     * two characters of the class name, so XdGogsChangesProcessor is shown as
     * GogsChangesProcessor.
     */
    private inline fun <reified T : XdEntity> getProcessor(type: XdEntityType<out T>, id: String): T {
        val result = type.tryFindById(id) ?: throw NotFoundException()
        return result as? T
            ?: throw BadRequestException("Entity with id $id is not of type ${T::class.simpleName?.drop(2)}")
    }

    private fun receive(
        serverType: XdEntityType<out XdVcsHostingServer>,
        processor: XdVcsHostingChangesProcessor,
        payload: String,
        unmarshaller: (String) -> Any
    ): Response {
        // The principal is set before anything else, for the rest of this request's handling.
        principalManager.serverPrincipal = processor.correspondingSuperUser()
        // Only the first server of the type is used; if none exists the call gets 400.
        val server = serverType.all().firstOrNull()
            ?: throw BadRequestException("No server of type " + serverType.entityType)
        // For entity type GitHubServer this gives "GitHubServer.hookCalled" and the bean name
        // "vcsGitHubServer". Statistics are logged before the enabled check, so calls to a
        // disabled integration are counted too.
        val featureName = "${server.entity.type}.hookCalled"
        val bean = ServiceLocator.getBean("vcs${server.entity.type}") as StatisticsProvider
        statisticsService.logServerEvent(bean)
        logger.info { featureName }
        logger.trace { payload }
        // A disabled integration is answered with a 403 response instead of an exception.
        if (!server.isEnabled) {
            val message = "${server.integrationType} integration disabled"
            logger.debug { message }
            return Response.status(Response.Status.FORBIDDEN)
                .entity(message).build()
        }
        // The empty-body check comes after the caller has already verified the signature over that
        // body.
        if (payload.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Empty payload")
                .build()
        }
        // Throwable is caught so that any parser failure, not only Jackson's, becomes 400 with the
        // exception message.
        val parsedPayload = try {
            unmarshaller(payload)
        } catch (e: Throwable) {
            logger.error(e) { "Could not parse the request for ${serverType.entityType}" }
            return Response.status(Response.Status.BAD_REQUEST).entity("Could not parse the request. ${e.message}")
                .build()
        }
        // Work is queued and 204 is returned at once, so failures during processing never reach
        // the sender.
        consumeAsync(serverType, processor, parsedPayload)
        return Response.status(Response.Status.NO_CONTENT).build()
    }

    @Deprecated("Switched to application scoped webhooks")
    @CustomAuth
    @POST
    @Path("/space/{id}")
    fun space(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        // Always answers 418 whatever the input, without looking up the processor.
        throw WebApplicationException(
            "Deprecated endpoint. Please toggle your youtrack-space integrations",
            418
        )
    }

    @CustomAuth
    @POST
    @Path("/spaceApplication/{id}")
    fun spaceApplicationWebHook(
        @PathParam("id") id: String,
        bean: String,
        @Context request: HttpServletRequest? = null
    ): Response {
        val processor = getProcessor(XdSpaceChangesProcessor, id)
        // Space signs "timestamp:body", so timestamp 123 with body {} is checked as "123:{}".
        val signatureHeader = request?.getHeader(SPACE_SIGNATURE)
        val timestamp = request?.getHeader(SPACE_SIGNATURE_TIMESTAMP)

        request?.let {
            // When a request is present, both the signature and the timestamp headers are
            // required.
            if (signatureHeader == null || timestamp == null) {
                throw NotAuthorizedException("Invalid request signature")
            }
            val processorSecret = processor.secret!!
            if (!checkHmacShaSignature(signatureHeader, processorSecret, "$timestamp:$bean")) {
                throw NotAuthorizedException("Invalid request signature")
            }
        }
        return receive(XdSpaceServer, processor, bean, jsonUnmarshaller<SpaceApplicationWebHookPayload>())
    }

    private fun consumeAsync(
        serverType: XdEntityType<out XdVcsHostingServer>,
        processor: XdVcsHostingChangesProcessor,
        payload: Any
    ) {
        // The job is named "hook:<entity type>:<processor id>" and runs as the processor's super
        // user. The service is looked up when the job runs, not at submit time, and the lambda
        // captures the processor and the parsed payload.
        val user = processor.correspondingSuperUser()
        vcsJobProcessor.submit(
            VcsJob("hook:${serverType.entityType}:${processor.xdId}", user, true) {
                serviceRegistry.serviceOf(processor).consume(processor, payload)
            }
        )
    }

    /**
     * The header constants used by the endpoints above; BITBUCKET_STANDALONE_SIGN_HEADER and
     * GITHUB_OLD_SIGN_HEADER share the same value.
     */
    companion object : KLogging() {
        const val GOGS_SIGNATURE_HEADER = "X-Gogs-Signature"
        const val GITEA_SIGNATURE_HEADER = "HTTP_X_GITEA_SIGNATURE"
        const val GITEA_SIGNATURE_HEADER2 = "X-Gitea-Signature"
        const val GITLAB_TOKEN_HEADER = "X-Gitlab-Token"
        const val BITBUCKET_STANDALONE_SIGN_HEADER = "X-Hub-Signature"
        const val GITHUB_OLD_SIGN_HEADER = "X-Hub-Signature"
        const val GITHUB_SIGN_HEADER = "X-Hub-Signature-256"
        const val SPACE_SIGNATURE = "X-Space-Signature"
        const val SPACE_SIGNATURE_TIMESTAMP = "X-Space-Timestamp"
        const val YT_SIMPLE_VCS = "X-YT-Simple-Signature"
    }
}
