/*
 * Webhook payload: an optional branch and commits, empty by default.
 */
package jetbrains.youtrack.integration.vcs.impl.generic.api

open class GenericVcsServerWebHook {
  var branch: String? = null
  var commits: List<GenericServerCommit> = listOf()
}
