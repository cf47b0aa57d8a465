/*
 * Sealed base for code review webhook events, holding the review record and change metadata.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

sealed class CodeReviewEvent : WebhookEvent() {
  lateinit var review: CodeReviewRecord
  lateinit var meta: MetaMod
}
