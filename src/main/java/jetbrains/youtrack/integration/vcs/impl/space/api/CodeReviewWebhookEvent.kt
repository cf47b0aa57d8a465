/*
 * Code review event that also names the review's repository.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class CodeReviewWebhookEvent : CodeReviewEvent() {
  override val className: String = "CodeReviewWebhookEvent"
  lateinit var repository: String
}
