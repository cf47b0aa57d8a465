// Stands in for the tracker platform's control of outbound connections: hosts this instance may connect to.
package jetbrains.youtrack.service

import javax.ws.rs.client.ClientRequestFilter
import jetbrains.youtrack.core.configuration.ParameterLoader
import org.springframework.stereotype.Component

class ConnectionToRemoteHostNotAllowedException(message: String) : RuntimeException(message)

/**
 * Every host is allowed except those listed, comma separated, in the system property
 * `outboundConnections.deniedHosts`.
 */
@Component("outboundConnectionManager")
class OutboundConnectionManager {
    fun isConnectionAllowed(host: String): Boolean =
        ParameterLoader.load("outboundConnections.deniedHosts")?.split(",")?.map { it.trim() }?.contains(host) != true

    /**
     * A Jersey client filter refusing requests to hosts that are not allowed.
     */
    fun buildJerseyClientFilter(): ClientRequestFilter = ClientRequestFilter { request ->
        val host = request.uri.host
        if (!isConnectionAllowed(host)) {
            throw ConnectionToRemoteHostNotAllowedException("Connection to $host is not allowed")
        }
    }
}
