/*
 * A Retrofit interface for the server's REST API. Each method only builds a Call, and the caller
 * must execute it and check the response. owner and slug are declared encoded = true, so they go
 * into the path exactly as given and the caller must escape them itself. type, hookId and hash are
 * escaped by Retrofit.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * REST 1.0 of the server. type is "projects" or "users", owner the project key or user slug,
 * slug the repository slug. Paths are relative to the server URL, which ends with "/".
 */
interface BitbucketServerRestApi {
  /**
   * The response is read as the created hook, and its id is what the get, update and delete calls
   * take as hookId.
   */
  @POST("rest/api/1.0/{type}/{owner}/repos/{slug}/webhooks")
  fun createHook(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Path("slug", encoded = true) slug: String, @Body webhook: BitbucketStandaloneWebhook): Call<BitbucketStandaloneWebhook>

  /**
   * Reads one hook by the id from creation.
   */
  @GET("rest/api/1.0/{type}/{owner}/repos/{slug}/webhooks/{hookId}")
  fun getHook(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Path("slug", encoded = true) slug: String, @Path("hookId") hookId: String): Call<BitbucketStandaloneWebhook>

  /**
   * Sends the whole hook as the body for that id.
   */
  @PUT("rest/api/1.0/{type}/{owner}/repos/{slug}/webhooks/{hookId}")
  fun updateHook(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Path("slug", encoded = true) slug: String, @Path("hookId") hookId: String, @Body webhook: BitbucketStandaloneWebhook): Call<BitbucketStandaloneWebhook>

  /**
   * The body is left as a raw ResponseBody, since no hook is parsed from it.
   */
  @DELETE("rest/api/1.0/{type}/{owner}/repos/{slug}/webhooks/{hookId}")
  fun deleteHook(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Path("slug", encoded = true) slug: String, @Path("hookId") hookId: String): Call<ResponseBody>

  /**
   * Unlike owner and slug, hash is escaped by Retrofit.
   */
  @GET("rest/api/1.0/{type}/{owner}/repos/{slug}/commits/{hash}")
  fun getCommit(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Path("slug", encoded = true) slug: String, @Path("hash") hash: String): Call<BitbucketStandaloneCommit>

  /**
   * Sends no start, so it returns only the first page, with at most limit entries.
   */
  @GET("rest/api/1.0/{type}/{owner}/repos")
  fun listRepos(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Query("limit") limit: Int): Call<BitBucketStandalonePage<BitbucketStandaloneRepository>>

  /**
   * Commits reachable from until and not from since, newest first; a null since is left out.
   */
  @GET("rest/api/1.0/{type}/{owner}/repos/{slug}/commits")
  fun getCommits(@Path("type") type: String, @Path("owner", encoded = true) owner: String, @Path("slug", encoded = true) slug: String, @Query("since") since: String?, @Query("until") until: String, @Query("start") start: Int): Call<BitBucketStandalonePage<BitbucketStandaloneCommit>>

  /**
   * Needs no repository path, and the server-wide properties come back as an untyped map.
   */
  @GET("rest/api/1.0/application-properties")
  fun version(): Call<Map<String, Any>>
}
