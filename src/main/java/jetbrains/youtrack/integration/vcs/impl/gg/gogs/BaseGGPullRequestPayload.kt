/*
 * Generic pull request webhook payload, with the repository, user and pull request types left to
 * subclasses; Jackson maps "pull_request" onto pullRequest.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsRepository
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsUser

open class BaseGGPullRequestPayload<R : GogsRepository, U : GogsUser, PR : BaseGGPullRequest<U>> {
  @JsonProperty("pull_request")
  lateinit var pullRequest: PR

  lateinit var repository: R
  lateinit var sender: U
}
