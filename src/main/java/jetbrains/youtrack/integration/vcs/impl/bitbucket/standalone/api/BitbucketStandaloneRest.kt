/*
 * Wraps the Bitbucket Server REST API for one changes processor. It creates, updates and deletes
 * the repository webhook, fetches single commits and pages of commits, pings the repository and
 * probes whether a URL is a server base URL. Every request goes through a Retrofit client from
 * buildClient, which adds a Bearer token header and an optional SSL key. Every response passes
 * through check, which turns failures into ClientErrorException. Most calls share a lazily built
 * client made from the processor's stored credentials, while deleteHook and isBaseUrl build fresh
 * clients from the credentials passed in.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

import javax.ws.rs.ClientErrorException

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.makeRetro
import jetbrains.youtrack.integration.okHttpClient
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.findCommit
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.misc.integration.objectMapper

import okhttp3.Interceptor

import retrofit2.Response

class BitbucketStandaloneRest(processor: XdBitbucketStandaloneChangesProcessor) : VcsRestClient<XdBitbucketStandaloneChangesProcessor, BitbucketStandaloneCommit>(processor) {

    /**
     * Built once on first use, and the processor's credentials are read inside a transaction.
     */
    private val client: BitbucketServerRestApi by lazy { transactional { clientTransaction() } }

    private fun clientTransaction(): BitbucketServerRestApi = buildClient(processor.credentials)

    private val callbackUrl: String
        get() = "$landingUrl/api/vcsHooksReceiver/bitbucketServer/${processor.xdId}"

    override fun createHook(): String {
        val webhook = BitbucketStandaloneWebhook().apply {
            name = "YouTrack - ${processor.project.name}"
            url = callbackUrl
            configuration = BitbucketStandaloneWebHookConfiguration().apply {
                secret = processor.secret
            }
        }
        // Both the body and its id are asserted non-null, so a success response without an id
        // throws NullPointerException.
        return client.createHook(processor.repoType, processor.repoOwner, processor.repoSlug, webhook).execute().check().body()!!.id!!
    }

    override fun updateWebhook(creds: CredentialsDTO) {
        // Requires a stored hookId and uses the shared client built from stored credentials, not
        // creds. The existing hook is fetched and saved back with only its event list replaced.
        val oldHook = client.getHook(processor.repoType, processor.repoOwner, processor.repoSlug, processor.hookId!!).execute().check().body()!!
        oldHook.events = listOf("repo:refs_changed", "pr:opened", "pr:merged", "pr:declined", "pr:deleted")
        client.updateHook(processor.repoType, processor.repoOwner, processor.repoSlug, processor.hookId!!, oldHook).execute().check()

    }

    override fun deleteHook(creds: CredentialsDTO) {
        // Uses the supplied credentials, and does nothing when no hook id is stored.
        processor.hookId?.let { buildClient(creds).deleteHook(processor.repoType, processor.repoOwner, processor.repoSlug, it).execute().check() }
    }

    override fun findCommit(hash: String): BitbucketStandaloneCommit? = findCommit("${processor.path}", hash) { getBitbucketCommit(hash) }

    private fun getBitbucketCommit(hash: String): BitbucketStandaloneCommit {
        // The repository coordinates are copied inside a transaction, so the network call below
        // runs outside it.
        val (repoType, owner, repoSlug) = transactional {
            Triple(processor.repoType, processor.repoOwner, processor.repoSlug)
        }
        return client.getCommit(repoType, owner, repoSlug, hash).execute().check().body()!!
    }

    override fun ping() {
        // Only success matters here, and the response body is ignored.
        client.listRepos(processor.repoType, processor.repoOwner, 1).execute().check()
    }


    fun getCommits(processor: XdBitbucketStandaloneChangesProcessor, fromHash: String?, toHash: String, start: Int = 0): BitBucketStandalonePage<BitbucketStandaloneCommit> {
        val (repoType, owner, repoSlug) = transactional {
            Triple(processor.repoType, processor.repoOwner, processor.repoSlug)
        }
        return client.getCommits(repoType, owner, repoSlug, fromHash, toHash, start).execute().check().body()!!
    }


    /**
     * Order matters. A redirect of a request other than GET or HEAD, or a 404 whose content type
     * is not application/json, is reported as entity not found. A JSON 404 falls through to error
     * parsing. For example, an error body with errors [{message: "X"}] and code 400 throws
     * ClientErrorException("X", 400). Without a readable message, only the code is used.
     */
    fun <T> Response<T>.check(): Response<T> {
        val okResponse = this.raw()
        if (okResponse.isRedirect && okResponse.request.method != "GET" && okResponse.request.method != "HEAD") {
            throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
        }
        // This becomes "unknown" when there is no body or no content type, which counts as
        // non-JSON.
        val contentType = okResponse.body?.contentType()?.let { "${it.type}/${it.subtype}" } ?: "unknown"
        if (okResponse.code == 404 && contentType != "application/json") {
            throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL(), 404)
        }

        if (!this.isSuccessful) {
            val message = this.errorBody()?.string()?.let { objectMapper.readValue<BitbucketServerErrorContainer>(it, BitbucketServerErrorContainer::class.java) }?.errors?.firstOrNull()?.message
            if (message != null)
                throw ClientErrorException(message, this.code())
            else
                throw ClientErrorException(this.code())
        }
        return this
    }



    /**
     * Any exception, including those from check, means the URL is not accepted as a base URL.
     */
    override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
        return try {
            buildClient(creds, url, sslKey).version().execute().check().body() != null
        } catch (e: Throwable) {
            false
        }
    }

    private fun buildClient(creds: CredentialsDTO, baseUrl: String = this.url, externalSslKey: XdStorageEntry? = null): BitbucketServerRestApi {
        // If reading the processor's SSL key throws, the client is built without a key.
        val key = try {
            externalSslKey ?: this@BitbucketStandaloneRest.sslKey
        } catch (e: Throwable) {
            null
        }
        val builder = okHttpClient(TIMEOUT.toLong(), READ_TIMEOUT.toLong(), key)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                        val request = chain.request().newBuilder().addHeader("Authorization", "Bearer ${creds.token}").build()
                        return chain.proceed(request)
                    }
                })
        val urlWithSlash = if (baseUrl.endsWith("/")) baseUrl else baseUrl + "/"
        return makeRetro(urlWithSlash, builder.build(), objectMapper).build().create(BitbucketServerRestApi::class.java)
    }

    companion object {
        /**
         * Passed to okHttpClient as the first timeout, with READ_TIMEOUT as the second.
         */
        private val TIMEOUT = 5

        private val READ_TIMEOUT = 30
    }
}
