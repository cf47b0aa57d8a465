/*
 * Pairs a webhook subscription name with its Space subscription.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class WebHookSubscription(
        val name: String,
        val subscription: SpaceSubscription
)
