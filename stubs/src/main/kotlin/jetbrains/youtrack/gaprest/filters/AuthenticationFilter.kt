// Stands in for the tracker platform's REST authentication: HTTP Basic, or the resource's own for @CustomAuth methods.
package jetbrains.youtrack.gaprest.filters

import java.util.Base64
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

/**
 * Sets the user of each request as the server principal of its thread. Requests without valid
 * credentials are refused with 401.
 */
@Provider
@Component
class AuthenticationFilter : ContainerRequestFilter {
    @Context
    lateinit var resourceInfo: ResourceInfo

    override fun filter(requestContext: ContainerRequestContext) {
        principalManager.serverPrincipal = null
        val method = resourceInfo.resourceMethod
        val user = if (method?.isAnnotationPresent(CustomAuth::class.java) == true) {
            (ServiceLocator.getBean(resourceInfo.resourceClass) as CustomAuthResource).resolveUser(requestContext)
        } else {
            basicUser(requestContext.getHeaderString("Authorization"))
        }
        principalManager.serverPrincipal = user ?: throw NotAuthorizedException("Basic realm=\"api\"")
    }

    private fun basicUser(header: String?): XdUser? {
        // Only the Basic scheme is read here, so any other Authorization header gives null and
        // then a 401. The tracker's own REST API differs: it also accepts Bearer permanent tokens.
        if (header == null || !header.startsWith("Basic ", ignoreCase = true)) return null
        val credentials = String(Base64.getDecoder().decode(header.substring(6).trim()))
        val login = credentials.substringBefore(":")
        val password = credentials.substringAfter(":", "")
        return transactional {
            XdUser.filter { it.login == login }.firstOrNull()?.takeIf { it.password == password }
        }
    }
}
