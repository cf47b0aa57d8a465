/*
 * Commit filter spec in which only branchSpec comes from the constructor.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class RepoCommitsSubscriptionFilterSpec(
  val branchSpec: Array<String> = emptyArray()
) {
  /**
   * No constructor parameter sets these fields, so they keep their empty defaults.
   */
  val committers: List<String> = emptyList()
  val authors: List<String> = emptyList()
  val pathSpec: String = ""
  val messageRegex: String = ""
}
