package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandalonePullRequest {
  /**
   * The pull request number within the repository.
   */
  var id: Long = 0
  lateinit var title: String
  var description: String? = null
  lateinit var state: BitbucketServerPullRequestState
  /**
   * Epoch milliseconds.
   */
  var createdDate: Long = 0
  /**
   * The target ref.
   */
  lateinit var toRef: BitbucketServerRef
  lateinit var author: BitbucketStandaloneParticipant
}
