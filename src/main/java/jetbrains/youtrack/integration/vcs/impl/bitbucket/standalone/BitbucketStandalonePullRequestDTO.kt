package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandalonePullRequestPayload

open class BitbucketStandalonePullRequestDTO(
  authorResolution: UserResolution,
  changedByUserResolution: UserResolution,
  payload: BitbucketStandalonePullRequestPayload,
  description: String?,
  processor: XdVcsChangeProcessor,
  state: XdPullRequestState
) : CommonPullRequestDTO(processor, state, authorResolution, changedByUserResolution) {

  init {
    // The pull request number within the repository becomes the id.
    id = payload.pullRequest.id.toString()
    // The server reports epoch milliseconds.
    createdDate = payload.pullRequest.createdDate
    // The target branch as a plain name, e.g. "main".
    branch = payload.pullRequest.toRef.displayId
    title = payload.pullRequest.title
    this.description = description
  }
}
