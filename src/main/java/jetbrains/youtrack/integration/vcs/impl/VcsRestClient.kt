/*
 * Provides the shared base for REST clients that talk to a VCS hosting server through Jersey, plus
 * the helpers those clients use to build requests and fetch commits. A subclass builds a target
 * with buildWebTarget and getStandardHeaders, then sends each call through one of the execute*
 * extensions. Those extensions pass every RuntimeException through processException. Redirects,
 * HTTP error statuses and some transport failures come back as JerseyClientExceptionWrapper, and
 * other exceptions are rethrown unchanged. The top-level findCommit turns any failure into null,
 * so a missing commit does not abort the caller.
 */
package jetbrains.youtrack.integration.vcs.impl

import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.net.URI
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.ws.rs.ProcessingException
import javax.ws.rs.RedirectionException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.Response

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.rest.JacksonObjectMapperProvider
import jetbrains.youtrack.service.OutboundConnectionManager
import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.apache.commons.io.IOUtils
import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.message.internal.MessageBodyProviderNotFoundException

abstract class VcsRestClient<P : XdVcsHostingChangesProcessor, COMMIT>(val processor: P) {
    companion object : KLogging() {
        /**
         * Read once when the companion is initialised; when set and non-empty it takes precedence
         * over the notification base URL in landingUrl.
         */
        private val WEB_HOOKS_BASE_URL: String? = System.getProperty("jetbrains.youtrack.webHooksBaseUrl")

        /**
         * Value is in seconds; buildWebTarget multiplies it by 1000 because Jersey client timeouts
         * are in milliseconds.
         */
        const val TIMEOUT = 300
        const val CONNECT_TIMEOUT = 30

        /**
         * The trailing slash is removed so callers can append a path starting with "/" without
         * doubling it.
         */
        val landingUrl: String get() = (if (!WEB_HOOKS_BASE_URL.isNullOrEmpty()) WEB_HOOKS_BASE_URL else xdNotificationsConfig.baseUrl)!!.removeSuffix("/")
    }

    /**
     * Defaults to the processor's server settings; subclasses may override either value to target
     * a different endpoint or key.
     */
    protected open val url: String get() = processor.server.url
    protected open val sslKey: XdStorageEntry? get() = processor.server.sslKey

    abstract fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean
    abstract fun createHook(): String
    abstract fun deleteHook(creds: CredentialsDTO)
    open fun updateWebhook(creds: CredentialsDTO) {}
    abstract fun findCommit(hash: String): COMMIT?
    abstract fun ping()

    fun <T> Invocation.Builder.executeGet(clazz: Class<T>): T = request { get(clazz) }
    fun <T> Invocation.Builder.executeGet(generic: GenericType<T>): T = request { get(generic) }
    fun <T> Invocation.Builder.executePost(entity: Entity<*>, clazz: Class<T>): T = request { post(entity, clazz) }
    fun <T> Invocation.Builder.executePost(entity: Entity<*>, generic: GenericType<T>): T = request { post(entity, generic) }
    fun <T> Invocation.Builder.executePut(entity: Entity<*>, clazz: Class<T>): T = request { put(entity, clazz) }
    fun <T> Invocation.Builder.executePatch(entity: Entity<*>, clazz: Class<T>): T = request { method("PATCH", entity, clazz) }
    fun Invocation.Builder.executeDelete(): Response = request { delete() }

    /**
     * Every execute* extension funnels through here, so each HTTP call gets the same exception
     * mapping; a result is returned untouched.
     */
    private fun <T> request(doIt: () -> T): T {
        try {
            return doIt()
        } catch (e: RuntimeException) {
            throw processException(e)
        }
    }

    private fun processException(e: RuntimeException): RuntimeException {
        return when (e) {
            is RedirectionException -> {
                val redirectedScheme = e.location.scheme
                val oldScheme = URI(url).scheme
                // a redirect to another protocol is reported with the URL to use instead
                if (oldScheme != redirectedScheme) {
                    val suggestedUrl = url.replaceFirst(oldScheme, redirectedScheme, ignoreCase = true)
                    JerseyClientExceptionWrapper(LocalizedBadRequestException("jetbrains.youtrack.vcs.integrations.no_protocol_change_in_redirects", suggestedUrl))
                } else {
                    JerseyClientExceptionWrapper(e)
                }
            }
            is WebApplicationException -> {
                // The response is logged at debug level before wrapping, since the wrapper is all
                // that callers see.
                logResponse(e.response)
                JerseyClientExceptionWrapper(e)
            }
            is ProcessingException -> {
                wrapProcessingException(e)
            }
            else -> e
        }
    }

    private fun logResponse(response: Response) {
        val headersEntrySet = response.headers.entries
        val headersString = headersEntrySet.joinToString(separator = "\n") {
            "${it.key}: ${it.value}"
        }

        logger.debug { "Response status: ${response.status}\n$headersString\n${response.entityToString()}" }
    }

    private fun wrapProcessingException(pe: ProcessingException): RuntimeException {
        var cause = pe.cause
        // Only unresolved hosts, a missing body reader and TLS failures are wrapped; any other
        // processing error is rethrown as the original exception.
        return if (cause is UnknownHostException || cause is MessageBodyProviderNotFoundException || cause is SSLException) {
            JerseyClientExceptionWrapper(pe)
        } else {
            pe
        }
    }

    @JvmName("responseEntityToString")
    internal fun Response.entityToString(): String {
        // Buffering lets the body be read here as a stream without consuming it for any later
        // reader. If copying fails, a warning is logged and whatever was copied so far is
        // returned.
        bufferEntity()
        val responseBodyStream = readEntity(InputStream::class.java)
        val writer = StringWriter()
        try {
            IOUtils.copy(responseBodyStream, writer)
        } catch (e: IOException) {
            logger.warn(e) { "Failed to read response entity" }
        }
        bufferEntity()

        return writer.buffer.toString()
    }
}

internal val outboundConnectionManager: OutboundConnectionManager get() {
    val name = OutboundConnectionManager::class.java.simpleName
    // The bean is looked up by the class simple name with its first letter lowercased, e.g.
    // "outboundConnectionManager".
    return ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1)) as OutboundConnectionManager
}

internal fun buildWebTarget(url: String, sslKey: XdStorageEntry?): WebTarget {
    return ClientBuilder.newBuilder().apply {
        register(JacksonObjectMapperProvider::class.java)
                .register(JacksonFeature::class.java)
        // The filter comes from the outbound connection manager, so every request of this client
        // passes through it.
        register(outboundConnectionManager.buildJerseyClientFilter())

        // Hosted installations wait 30 seconds to connect and others 300; the read timeout is 300
        // seconds either way.
        property(ClientProperties.CONNECT_TIMEOUT, (if (ConfigurationUtil.isYoutrackHosted()) VcsRestClient.CONNECT_TIMEOUT else VcsRestClient.TIMEOUT) * 1000)
        property(ClientProperties.READ_TIMEOUT, VcsRestClient.TIMEOUT * 1000)

        // lets HttpURLConnection send methods it does not support, such as PATCH
        property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true)

        // sslKey may be null; createSSLContext is called on the nullable entry as it stands.
        sslContext(sslKey.createSSLContext())
    }.build().target(url)
}

internal fun WebTarget.getStandardHeaders(): Invocation.Builder {
    val cm = centralManager
    // Each request identifies the application name, version, build number and base URL of this
    // installation.
    return request().header("User-Agent", "${cm.applicationName}/${cm.applicationVersion} (build #${cm.applicationBuild}). Base URL: ${xdNotificationsConfig.baseUrl}")
}

/**
 * Returns null instead of throwing. A wrapped 404 means the hash is simply absent and is not
 * logged; any other failure is logged as a warning with pathToLog and the hash.
 */
internal inline fun <T> findCommit(pathToLog: String, hash: String, getter: () -> T): T? =
    try {
        getter()
    } catch (e: JerseyClientExceptionWrapper) {
        if (e.code != Response.Status.NOT_FOUND.statusCode) {
            VcsRestClient.logger.warn(e) { "Exception when getting commit $hash in $pathToLog" }
        }
        null
    } catch (e: Exception) {
        VcsRestClient.logger.warn(e) { "Exception when getting commit $hash in $pathToLog" }
        null
    }
