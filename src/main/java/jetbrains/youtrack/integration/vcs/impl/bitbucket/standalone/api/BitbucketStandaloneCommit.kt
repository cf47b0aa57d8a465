package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

class BitbucketStandaloneCommit {
  lateinit var id: String
  var message: String = ""
  /**
   * Both timestamps read 0 when missing from the payload.
   */
  var authorTimeStamp: Long = 0
  var committerTimestamp: Long = 0
  lateinit var author: BitbucketStandaloneUser
  lateinit var committer: BitbucketStandaloneUser
}
