/*
 * Token response carrying either an access token or error fields, bound to snake_case JSON names.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.concurrent.TimeUnit

class SpaceToken(
    @JsonProperty("access_token") val accessToken: String? = null,
    val error: String? = null,
    @JsonProperty("error_description") val errorDescription: String? = null,
    @JsonProperty("expires_in") private val expiresIn: Int = 300
) {
    /**
     * Fixed once at construction: the default expiresIn of 300 gives the current time plus 300000
     * ms.
     */
    val expires = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresIn.toLong())
}
