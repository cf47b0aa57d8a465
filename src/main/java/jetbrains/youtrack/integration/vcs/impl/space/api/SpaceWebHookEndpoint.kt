/*
 * Target URL of a Space webhook, with SSL verification off unless requested.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceWebHookEndpoint(
        val url: String,
        val sslVerification: Boolean = false
)
