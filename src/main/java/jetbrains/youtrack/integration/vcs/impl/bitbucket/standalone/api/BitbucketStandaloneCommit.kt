/*
 * Holds one Bitbucket Server commit with its message, two epoch timestamps, author and committer.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

import com.fasterxml.jackson.annotation.JsonProperty

class BitbucketStandaloneCommit {
  lateinit var id: String
  var message: String = ""
  /**
   * Maps the JSON key authorTimestamp onto this differently cased property.
   */
  @JsonProperty("authorTimestamp")
  var authorTimeStamp: Long = 0
  var committerTimestamp: Long = 0
  lateinit var author: BitbucketStandaloneUser
  lateinit var committer: BitbucketStandaloneUser
}
