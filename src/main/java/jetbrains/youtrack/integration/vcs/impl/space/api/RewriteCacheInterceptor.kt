package jetbrains.youtrack.integration.vcs.impl.space.api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor used only with the optional disk cache (SpaceVcsClientCache). Space marks
 * its answers as not cacheable, so successful commit pages get a Cache-Control that lets the cache
 * keep them for a day. A request carrying a noCache tag (SpaceClient.getCommits), any other
 * method or any other resource passes unchanged, since heads, reviews and applications change.
 */
object RewriteCacheInterceptor : Interceptor {
    private val MAX_AGE_SECONDS = TimeUnit.DAYS.toSeconds(1)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (request.method != "GET" || request.tag() != null || !request.url.encodedPath.endsWith("/commits") || !response.isSuccessful) {
            return response
        }
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=$MAX_AGE_SECONDS")
            .build()
    }
}
