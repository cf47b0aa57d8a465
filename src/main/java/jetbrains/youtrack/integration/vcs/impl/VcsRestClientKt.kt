@file:JvmName("VcsRestClientKt")

package jetbrains.youtrack.integration.vcs.impl

import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.Response

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.rest.JacksonObjectMapperProvider
import jetbrains.youtrack.service.OutboundConnectionManager
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature

internal val outboundConnectionManager: OutboundConnectionManager get() {
    val name = OutboundConnectionManager::class.java.simpleName
    // The bean name is the simple class name with its first letter lowercased, as in
    // "outboundConnectionManager". Renaming the class changes the lookup.
    return ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1)) as OutboundConnectionManager
}

internal fun buildWebTarget(url: String, sslKey: XdStorageEntry?): WebTarget {
    return ClientBuilder.newBuilder().apply {
        register(JacksonObjectMapperProvider::class.java)
                .register(JacksonFeature::class.java)
        register(outboundConnectionManager.buildJerseyClientFilter())

        // Hosted instances get a 30 s connect timeout and others 300 s. The read timeout is always
        // 300 s, and both are given in milliseconds.
        property(ClientProperties.CONNECT_TIMEOUT, (if (ConfigurationUtil.isYoutrackHosted()) VcsRestClient.CONNECT_TIMEOUT else VcsRestClient.TIMEOUT) * 1000)
        property(ClientProperties.READ_TIMEOUT, VcsRestClient.TIMEOUT * 1000)

        // lets HttpURLConnection send methods it does not support, such as PATCH
        property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true)

        sslContext(createSSLContext(sslKey))
    }.build().target(url)
}

internal fun WebTarget.getStandardHeaders(): Invocation.Builder {
    val cm = centralManager
    // The User-Agent carries application name, version, build and this instance's base URL.
    return request().header("User-Agent", "${cm.applicationName}/${cm.applicationVersion} (build #${cm.applicationBuild}). Base URL: ${xdNotificationsConfig.baseUrl}")
}

/**
 * Any failure yields null. A 404 means the commit does not exist and is not logged.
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
