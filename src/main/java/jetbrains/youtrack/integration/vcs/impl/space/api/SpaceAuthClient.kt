package jetbrains.youtrack.integration.vcs.impl.space.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Token endpoint of a Space application. Call it through the token() extension, which builds the
 * Basic header from the application's client id and secret.
 */
interface SpaceAuthClient {
    /**
     * OAuth 2.0 client credentials grant: the token is issued to the application itself, not to a
     * user. Relative, so it follows any base-URL path prefix like settings.json.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun _token(
        @Header("Authorization") authorization: String,
        @Field("grant_type") grantType: String = "client_credentials",
        @Field("scope") scope: String = "**"
    ): Call<SpaceToken>
}
