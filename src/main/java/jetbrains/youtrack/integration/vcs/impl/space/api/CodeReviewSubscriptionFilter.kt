/*
 * Code review subscription filter for one repository and project, sent with type name
 * CodeReviewSubscriptionFilterIn.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class CodeReviewSubscriptionFilter(
  val repository: String,
  val project: String
) : SpaceSubscriptionFilter("CodeReviewSubscriptionFilterIn") {
  /**
   * No constructor parameter sets the lists or the regex, so they keep their empty defaults.
   */
  val authors: List<String> = emptyList()
  val participants: List<String> = emptyList()
  val branchSpec: List<String> = emptyList()
  val pathSpec: List<String> = emptyList()
  val titleRegex: String = ""
}
