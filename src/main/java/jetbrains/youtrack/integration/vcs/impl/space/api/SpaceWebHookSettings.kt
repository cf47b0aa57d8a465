/*
 * Settings for a Space webhook: by default it accepts responses 200, 202 and 204, has no
 * subscriptions and no id.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceWebHookSettings(
    val name: String,
    val endpoint: SpaceWebHookEndpoint,
    val endpointAuth: SpaceWebHookEndpointAuth,
    val acceptedHttpResponseCodes: List<Int> = listOf(200, 202, 204),
    val subscriptions: List<WebHookSubscription> = listOf(),
    val id: String? = null
)
