/*
 * Carries one incoming application webhook delivery, where only the verification token may be left
 * null.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class SpaceApplicationWebHookPayload {
    var verificationToken: String? = null
    lateinit var clientId: String
    lateinit var payload: WebhookEvent
    lateinit var webhookId: String
}
