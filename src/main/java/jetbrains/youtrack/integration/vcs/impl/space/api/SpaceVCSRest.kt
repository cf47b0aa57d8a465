package jetbrains.youtrack.integration.vcs.impl.space.api

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import javax.ws.rs.ClientErrorException
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.makeRetro
import jetbrains.youtrack.integration.okHttpClient
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.check
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.findCommit
import jetbrains.youtrack.integration.vcs.impl.space.SpaceUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer
import jetbrains.youtrack.misc.integration.objectMapper
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import okhttp3.Interceptor

fun authApi(url: String, sslKey: XdStorageEntry?): SpaceAuthClient {
  val cache = ServiceLocator.getBean("SpaceVcsClientCache") as SpaceVcsClientCache
  val builder = okHttpClient(60, 60, sslKey)
  // The cache and its rewrite interceptor are attached only when a cache is configured.
  cache.getCache()?.let {
    builder.cache(it)
    builder.addNetworkInterceptor(RewriteCacheInterceptor)
  }
  val okHttp = builder.build()
  return makeRetro(url, okHttp, objectMapper).build().create(
    SpaceAuthClient::class.java)
}

private inline fun <reified T> buildClient(
  creds: CredentialsDTO? = null,
  url: String,
  externalSslKey: XdStorageEntry? = null
): T {
  val cache = ServiceLocator.getBean("SpaceVcsClientCache") as SpaceVcsClientCache
  // Three modes: no credentials sends no header, a token sends a fixed bearer, otherwise app
  // credentials fetch a refreshable token.
  val authInterceptor: ((Interceptor.Chain) -> okhttp3.Response)? = if (creds == null) {
    null
  } else if (creds.token != null) {
    { chain: Interceptor.Chain -> chain.proceed(chain.request().newBuilder().addHeader("Authorization", "Bearer ${creds.token}").build()) }
  } else {
    // A var captured by the interceptor, so a refreshed token is reused by later requests on this
    // client.
    var spaceToken = loadSpaceAppToken(creds, url, externalSslKey)
    val refreshing: (Interceptor.Chain) -> okhttp3.Response = { chain ->
      if (spaceToken.expired) {
        SpaceVCSRest.logger.info("Token expired for space server $url. Refreshing")
        spaceToken = loadSpaceAppToken(creds, url, externalSslKey)
      }
      chain.proceed(
        chain.request().newBuilder().addHeader("Authorization", "Bearer ${spaceToken.accessToken}").build()
      )
    }
    refreshing
  }
  val builder = okHttpClient(60, 60, externalSslKey)
  authInterceptor?.let {
    builder.addInterceptor { authInterceptor(it) }
  }
  cache.getCache()?.let {
    builder.cache(it)
    builder.addNetworkInterceptor(RewriteCacheInterceptor)
  }
  val okHttp = builder.build()
  return makeRetro(url, okHttp, objectMapper).build().create(T::class.java)
}

fun XdSpaceServer.api(processorCreds: CredentialsDTO? = null): SpaceClient {

  val applicationId = clientId
  val applicationSecret = clientSecret
  // Server-level client id and secret take precedence; without them processorCreds must be
  // non-null or this throws.
  val creds = (if (applicationId != null && applicationSecret != null) {
    CredentialsDTO(applicationId, applicationSecret)
  } else {
    processorCreds!!
  })

  return buildClient(creds, url, null)
}

// a token is treated as expired 10 seconds before its actual expiry
private val SpaceToken.expired: Boolean
  get() = TimeUnit.SECONDS.toMillis(10) > expires - System.currentTimeMillis()

private fun loadSpaceAppToken(creds: CredentialsDTO, url: String, externalSslKey: XdStorageEntry?) : SpaceToken {

  val applicationId: String? = creds.login
  val applicationSecret: String? = creds.password

  // The token call uses a client without the auth interceptor, so fetching a token never triggers
  // another token fetch.
  val client = authApi(url, externalSslKey)

  // login and password are used as application id and secret; a null value throws here.
  val tokenResponse = client.token(applicationId!!, applicationSecret!!).execute()

  // a redirected non-GET/HEAD request means the server URL is wrong
  val raw = tokenResponse.raw()
  if (raw.isRedirect && raw.request.method != "GET" && raw.request.method != "HEAD") {
    throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL.invoke(), HttpURLConnection.HTTP_NOT_FOUND)
  }

  // a 404 without a JSON body means the URL doesn't point to a Space server
  val contentType = raw.body?.contentType()?.let {
    // Parameters are dropped, so "application/json; charset=utf-8" compares as "application/json".
    it.type + "/" + it.subtype
  } ?: "unknown"
  if (raw.code == HttpURLConnection.HTTP_NOT_FOUND
      && contentType != "application/json") {
    throw ClientErrorException(Localization.entityNotFoundCheckRepositoryURL.invoke(), HttpURLConnection.HTTP_NOT_FOUND)
  }

  if (!tokenResponse.isSuccessful) {

    val errorMsg = tokenResponse.errorBody()?.string()

    if (errorMsg == null) {
      throw ClientErrorException(tokenResponse.code())
    } else {
      val err = objectMapper.readValue(errorMsg, SpaceToken::class.java)
      throw ClientErrorException(err.errorDescription, HttpURLConnection.HTTP_UNAUTHORIZED)
    }
  }

  // A successful response is assumed to carry a token body.
  val body = tokenResponse.body()!!

  // A successful response can still carry an error field; it is reported as 401.
  if (body.error != null) {
    throw ClientErrorException(body.error, HttpURLConnection.HTTP_UNAUTHORIZED)
  }

  return body
}

/**
 * REST client of one Space integration: the repository is processor.path ("key/repo") in the
 * project with that key, the webhook belongs to the server's Space application (appId), and calls
 * authenticate with the application's client-credentials token.
 */
class SpaceVCSRest(processor: XdSpaceChangesProcessor) : VcsRestClient<XdSpaceChangesProcessor, SpaceCommit>(processor) {

  companion object : KLogging() {
    private const val PAGE_SIZE = 100
  }

  /**
   * Tag of commit queries whose answer can change (a moving head, a commit not pushed yet), so the
   * optional cache never keeps them (see RewriteCacheInterceptor).
   */
  private object NoCache

  private val server: XdSpaceServer
    get() = processor.server

  /**
   * Built once on first use; the token is fetched while building.
   */
  private val client: SpaceClient by lazy { server.api(processor.credentials) }

  private val meta: Pair<String, String> by lazy { SpaceUrlProvider.meta(processor) }

  /**
   * Space project keys are upper case, while the path stores the key as written in the URL.
   */
  private val projectId: String by lazy { client.getProject(meta.first.uppercase()).execute().check().body()!!.id }

  private val repository: String
    get() = meta.second

  private val callbackUrl: String
    get() = "$landingUrl/api/vcsHooksReceiver/spaceApplication/${processor.xdId}"

  /**
   * Any failure, including a token that cannot be obtained from that URL, counts as "not a base
   * URL".
   */
  override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
    return try {
      buildClient<SpaceClient>(creds, url.removeSuffix("/") + "/", sslKey).ping().execute().check().body() != null
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Creates a webhook of the server's application that calls back for pushes to the repository
   * and for its code reviews, and stores the webhook's signing key as the processor secret, which
   * the receiver checks signatures with. Returns the webhook id.
   */
  override fun createHook(): String {
    val applicationId = server.appId!!
    val settings = SpaceWebHookSettings(
      name = "Issues ${processor.project.shortName} ${processor.xdId}",
      endpoint = SpaceWebHookEndpoint(callbackUrl),
      endpointAuth = SpaceWebHookEndpointAuth(),
      subscriptions = listOf(
        WebHookSubscription(
          "Push to ${processor.path}",
          SpaceSubscription(
            SUBJECT_CODE_REPOSITORY_PUSH,
            listOf(EVENT_TYPE_REPOSITORY_PUSH, EVENT_TYPE_REPOSITORY_PUSH_NEW_BRANCH),
            listOf(RepoCommitsSubscriptionFilter(repository, projectId, RepoCommitsSubscriptionFilterSpec()))
          )
        ),
        WebHookSubscription(
          "Code reviews in ${processor.path}",
          SpaceSubscription(
            SUBJECT_CODE_CODE_REVIEW,
            listOf(EVENT_TYPE_CODE_REVIEW_OPEN, EVENT_TYPE_CODE_REVIEW_CLOSED, EVENT_TYPE_CODE_REVIEW_TITLE_UPDATED, EVENT_TYPE_CODE_REVIEW_DESCRIPTION_UPDATED),
            listOf(CodeReviewSubscriptionFilter(repository, projectId))
          )
        )
      )
    )
    val webhookId = client.createApplicationWebHook(applicationId, settings).execute().check().body()!!.id!!
    processor.secret = client.getSigningKey(applicationId, webhookId).execute().check().body()!!
    return webhookId
  }

  /**
   * Does nothing when no hook id is stored. Without an application the hook can only be a legacy
   * repository webhook.
   */
  override fun deleteHook(creds: CredentialsDTO) {
    val hookId = processor.hookId ?: return
    val client = server.api(creds)
    val applicationId = server.appId
    if (applicationId != null) {
      client.deleteApplicationWebHook(applicationId, hookId).execute().check()
    } else {
      client.deleteWebhook(client.getProject(meta.first.uppercase()).execute().check().body()!!.id, repository, hookId).execute().check()
    }
  }

  /**
   * A missing commit and any failure give null.
   */
  override fun findCommit(hash: String): SpaceCommit? = findCommit("${processor.path}", hash) {
    client.getCommits(projectId, repository, "id:$hash", noCache = NoCache).execute().check().body()!!.data.firstOrNull()
  }

  /**
   * Fails when the server cannot be reached, the token cannot be obtained or the project is not
   * visible to the application.
   */
  override fun ping() {
    client.ping().execute().check()
    client.getProject(meta.first.uppercase()).execute().check()
  }

  /**
   * Commits reachable from toHash and not from fromHash, newest first, page by page. loadNext gets
   * every page and returns whether to read the next one.
   */
  fun getCommitsBetween(fromHash: String, toHash: String, loadNext: (List<SpaceCommit>) -> Boolean): List<SpaceCommit> {
    val result = ArrayList<SpaceCommit>()
    var skip = 0
    do {
      val page = client.getCommits(projectId, repository, "$fromHash..$toHash", skip, PAGE_SIZE).execute().check().body()!!
      result.addAll(page.data)
      skip += page.data.size
    } while (loadNext(page.data) && page.data.isNotEmpty() && skip < page.totalCount)
    return result
  }

  /**
   * Every page of commits matching query, e.g. "head:refs/heads/main PRJ-", passed to action.
   */
  fun allCommits(query: String, action: (List<SpaceCommit>) -> Unit) {
    var skip = 0
    do {
      val page = client.getCommits(projectId, repository, query, skip, PAGE_SIZE, NoCache).execute().check().body()!!
      if (page.data.isNotEmpty()) {
        action(page.data)
      }
      skip += page.data.size
    } while (page.data.isNotEmpty() && skip < page.totalCount)
  }

  /**
   * All heads of the repository, read page by page.
   */
  val branches: List<SpaceHead>
    get() {
      val result = ArrayList<SpaceHead>()
      var skip = 0
      do {
        val page = client.getBranches(projectId, repository, skip, PAGE_SIZE).execute().check().body()!!
        result.addAll(page.data)
        skip += page.data.size
      } while (page.data.isNotEmpty() && skip < page.totalCount)
      return result
    }

  fun loadMergeRequestOrCodeReview(reviewId: String): SpaceMergeRequest? =
    client.getMergeRequestOrCodeReview(projectId, reviewId).execute().check().body()

  fun getProfile(profileId: String): SpaceUserContact? =
    client.getSpaceProfile(profileId).execute().check().body()
}
