package jetbrains.youtrack.integration.vcs.impl.space.api

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import javax.ws.rs.ClientErrorException
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.makeRetro
import jetbrains.youtrack.integration.okHttpClient
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer
import jetbrains.youtrack.misc.integration.objectMapper
import jetbrains.youtrack.spring.runtime.ServiceLocator
import okhttp3.Interceptor

fun authApi(url: String, sslKey: XdStorageEntry?): SpaceAuthClient {
  val cache = ServiceLocator.getBean("SpaceVcsClientCache") as SpaceVcsClientCache
  val builder = okHttpClient(60, 60, sslKey)
  // The cache and its rewrite interceptor are attached only when a cache is configured.
  cache.cache?.let {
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
    fun(chain: Interceptor.Chain): okhttp3.Response {
      if (spaceToken.expired) {
        SpaceVCSRest.logger.info("Token expired for space server $url. Refreshing")
        spaceToken = loadSpaceAppToken(creds, url, externalSslKey)
      }
      return chain.proceed(
        chain.request().newBuilder().addHeader("Authorization", "Bearer ${spaceToken.accessToken}").build()
      )
    }
  }
  val builder = okHttpClient(60, 60, externalSslKey)
  authInterceptor?.let {
    builder.addInterceptor { authInterceptor(it) }
  }
  cache.cache?.let {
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
