/*
 * Turns a JerseyClientExceptionWrapper into the response that jsonResponse builds for the
 * wrapper's code, with an ApiError as the body; it is registered as a JAX-RS provider and a Spring
 * service.
 */
package jetbrains.youtrack.integration.vcs

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.integration.vcs.impl.JerseyClientExceptionWrapper

import org.springframework.stereotype.Service

@Service
@Provider
class JerseyClientExceptionMapper : ExceptionMapper<JerseyClientExceptionWrapper>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: JerseyClientExceptionWrapper): Response? {
        // The text comes from the wrapped cause, not from the wrapper; with no cause or no
        // message, a fixed fallback is used instead.
        val errorMessage = exception.cause?.message ?: "Remote api error"
        return jsonResponse(exception.code).entity(ApiError(errorMessage)).build()
    }
}
