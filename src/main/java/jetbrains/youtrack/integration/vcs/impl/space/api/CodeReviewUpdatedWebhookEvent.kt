/*
 * Review update event for a project. Each nullable change field stays null unless something
 * assigns it.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class CodeReviewUpdatedWebhookEvent : CodeReviewEvent() {
  override val className: String = "CodeReviewUpdatedWebhookEvent"
  lateinit var projectKey: ProjectKey
  var titleMod: CodeReviewPropChange? = null
  var descriptionMod: CodeReviewPropChange? = null
  var targetBranchMod: CodeReviewPropChange? = null
}
