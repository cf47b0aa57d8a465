/*
 * Turns a GitHubException raised while serving a request into the response that jsonResponse
 * builds for the exception's code, with an ApiError as the body; the Provider annotation registers
 * it with JAX-RS.
 */
package jetbrains.youtrack.integration.vcs

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.integration.vcs.impl.github.api.GitHubException

import org.springframework.stereotype.Service

@Service
@Provider
class GithubExceptionMapper : ExceptionMapper<GitHubException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: GitHubException): Response? {
        // A null message falls back to a fixed text, and the same text fills both ApiError
        // arguments.
        val errorMessage = exception.message ?: "Remote api error"
        return jsonResponse(exception.code).entity(ApiError(errorMessage, errorMessage)).build()
    }
}
