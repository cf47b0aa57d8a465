/*
 * Push event for one repository head, holding old and new commit ids and the pushed commits.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class RepoHeadsWebhookEvent : WebhookEvent() {
  override val className: String = "SRepoHeadsWebhookEvent"
  lateinit var repository: String
  lateinit var head: String
  /**
   * Unlike newCommitId, this field is nullable and starts as null.
   */
  var oldCommitId: String? = null
  lateinit var newCommitId: String
  lateinit var projectKey: ProjectKey
  /**
   * Starts empty, so reading it never meets an uninitialized list.
   */
  var commits: ArrayList<SpaceCommit> = ArrayList()
  var alwaysMatchPath = false
  var hasMoreCommits = false
  var deleted = false
  var forced = false
  var created = false
}
