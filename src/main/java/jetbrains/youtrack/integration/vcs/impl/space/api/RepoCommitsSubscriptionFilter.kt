/*
 * Push subscription filter for one repository and project, sent as RepoPushSubscriptionFilterIn
 * with its commit spec.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

open class RepoCommitsSubscriptionFilter(
  val repository: String,
  val project: String, val spec: RepoCommitsSubscriptionFilterSpec
) : SpaceSubscriptionFilter("RepoPushSubscriptionFilterIn") {
}
