/*
 * Webhook endpoint authentication, which defaults to the signing-key class name.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceWebHookEndpointAuth(
    val appLevelAuth: SpaceClassedRestObject = SpaceClassedRestObject(className = "EndpointAuthCreate.SigningKey")
)
