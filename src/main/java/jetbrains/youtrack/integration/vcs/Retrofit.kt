/*
 * Adds a check step to Retrofit responses that throws JAX-RS ClientErrorException on failure and
 * otherwise returns the same response, so calls can chain.
 */
package jetbrains.youtrack.integration.vcs

import com.fasterxml.jackson.databind.ObjectMapper

import javax.ws.rs.ClientErrorException

import jetbrains.youtrack.misc.integration.objectMapper

import retrofit2.Response

/**
 * customError receives the shared objectMapper and the raw error body and returns the message to
 * throw, or null for a status-only error; the default returns the body unchanged.
 */
inline fun <T> Response<T>.check(customError: (ObjectMapper, String) -> String? = { _, it -> it }): Response<T> {
    raw().also { response ->
        // a redirected non-GET/HEAD request or a non-JSON 404 means the repository URL is wrong
        if (response.isRedirect && response.request.method != "GET" && response.request.method != "HEAD") {
            throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
        }

        // Content-type parameters are dropped, so "application/json; charset=utf-8" still counts
        // as JSON; a missing body or type gives "unknown".
        val bodyType: String = response.body?.contentType()?.let { "${it.type}/${it.subtype}" } ?: "unknown"
        if (response.code == 404 && bodyType != "application/json") {
            throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
        }

        if (!isSuccessful) {
            errorBody()?.string()?.let {
                customError(objectMapper, it)
            }?.let {
                throw ClientErrorException(it, code())
            }
            throw ClientErrorException(code())
        }
    }
    return this
}
