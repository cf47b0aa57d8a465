/*
 * Declares the Space HTTP endpoints as Retrofit calls, each returning an unexecuted Call that the
 * caller must run. Project-level calls other than getProject address the project by id, so a
 * project key is first resolved through getProject. Paged lists take skip and top, which default
 * to the first 100 items. The token extension builds a Basic authorization header from client
 * credentials for the auth client.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

import java.util.Base64

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

interface SpaceClient {
    /**
     * Without a leading slash this path resolves relative to the base URL's path, unlike the
     * slash-prefixed paths, which resolve from the host root.
     */
    @GET("api/http/projects/key:{projectKey}")
    fun getProject(
        @Path("projectKey") projectKey: String
    ): Call<SpaceProject>

    /**
     * noCache is attached to the OkHttp request as a tag and is never sent to the server; null
     * attaches nothing.
     */
    @GET("/api/http/projects/id:{projectId}/repositories/{repository}/commits")
    fun getCommits(
        @Path("projectId") projectId: String,
        @Path("repository") repository: String,
        @Query("query") query: String,
        @Query("\$skip") skip: Int = 0,
        @Query("\$top") top: Int = 100,
        @Tag noCache: Any? = null
    ): Call<SpaceCommits>

    @GET("/api/http/applications/paged")
    fun getApplications(
        @Query("\$skip") skip: Int = 0, @Query("\$top") top: Int = 100,
    ): Call<SpaceApps>

    @GET("settings.json")
    fun ping(): Call<SpaceInstance>

    @POST("/api/http/applications/id:{applicationId}/webhooks")
    fun createApplicationWebHook(
        @Path("applicationId") applicationId: String,
        @Body body: SpaceWebHookSettings,
    ): Call<SpaceWebHookSettings>

    @POST("/api/http/applications/id:{applicationId}/webhooks/{webhookId}/subscriptions")
    fun createApplicationWebHookSubscription(
        @Path("applicationId") applicationId: String,
        @Path("webhookId") webhookId: String,
        @Body body: WebHookSubscription
    ): Call<WebHookSubscription>

    @DELETE("/api/http/applications/id:{applicationId}/webhooks/{webhookId}")
    fun deleteApplicationWebHook(
        @Path("applicationId") applicationId: String,
        @Path("webhookId") webhookId: String
    ): Call<Void>

    @GET("/api/http/applications/id:{applicationId}/webhooks/{webhookId}/signing-key")
    fun getSigningKey(
        @Path("applicationId") applicationId: String,
        @Path("webhookId") webhookId: String
    ): Call<String>

    /**
     * The default fields string decides which nested participant, author and project data the
     * response includes.
     */
    @GET("/api/http/projects/id:{projectId}/code-reviews/id:{codeReviewId}")
    fun getMergeRequestOrCodeReview(
        @Path("projectId") projectId: String,
        @Path("codeReviewId") codeReviewId: String,
        @Query("\$fields") fields: String =
            "id,number,title,description,state,branchPairs,participants(user(id,emails,username,name(firstName,lastName)),state,role),createdBy(emails,username,id),createdAt,project(key)"
    ): Call<SpaceMergeRequest>

    @GET("/api/http/team-directory/profiles/id:{profileId}")
    fun getSpaceProfile(
        @Path("profileId") profileId: String,
        @Query("\$fields") fields: String = "id,emails,username,name(firstName,lastName)"
    ): Call<SpaceUserContact>

    @GET("/api/http/projects/id:{projectId}/repositories/{repository}/heads")
    fun getBranches(
        @Path("projectId") projectId: String,
        @Path("repository") repository: String,
        @Query("\$skip") skip: Int = 0,
        @Query("\$top") top: Int = 100
    ): Call<SpaceBranches>

    /**
     * Rights are read in the global context unless another context identifier is passed.
     */
    @GET("/api/http/applications/id:{applicationId}/authorizations/authorized-rights")
    fun getApplicationRights(
        @Path("applicationId") applicationId: String,
        @Query("\$fields") fields: String = "rightCode,name",
        @Query("contextIdentifier") contextIdentifier: String = "global"
    ): Call<List<SpaceApplicationAuthorizedRight>>

    /**
     * Identifies the webhook through query parameters on a relative path, unlike the id-based
     * application webhook deletion above.
     */
    @POST("http_api/RepositoryWebhooksService/deleteWebhook")
    fun deleteWebhook(
        @Query("projectId") projectId: String,
        @Query("repoName") repoName: String,
        @Query("webhookId") webhookId: String
    ): Call<Void>
}

/**
 * Encodes clientId:clientSecret as UTF-8 Base64, e.g. clientId a and secret b give Basic YTpi.
 */
fun SpaceAuthClient.token(clientId: String, clientSecret: String): Call<SpaceToken> =
    this._token(authorization = "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray()))
