/*
 * Holds the pull request fields Jackson reads from a webhook; mergedBy stays null and merged stays
 * false when the JSON omits them.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsUser

open class BaseGGPullRequest<U : GogsUser> {
  var number: Long = 0
  lateinit var user: U

  lateinit var title: String
  var body: String? = null

  lateinit var state: String

  @JsonProperty("merged_by")
  var mergedBy: U? = null

  @JsonProperty("merged")
  var merged: Boolean = false
}
