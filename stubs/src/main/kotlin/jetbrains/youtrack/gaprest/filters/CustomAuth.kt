// Stands in for the tracker platform's REST framework: resource methods that authenticate their requests themselves.
package jetbrains.youtrack.gaprest.filters

import javax.ws.rs.container.ContainerRequestContext
import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * The request is made as the user the resource's [CustomAuthResource.resolveUser] gives.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomAuth

interface CustomAuthResource {
    fun resolveUser(req: ContainerRequestContext): XdUser?
}
