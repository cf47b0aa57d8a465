/*
 * Builds the pull request record for a Gogs webhook payload. The init block copies each field from
 * the payload's pull request, and the state and both user resolutions go to the base class.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsPullRequestPayload

open class GogsPullRequestDTO(
  authorResolution: UserResolution,
  changedByUserResolution: UserResolution,
  payload: GogsPullRequestPayload,
  processor: XdVcsChangeProcessor,
  state: XdPullRequestState
) : CommonPullRequestDTO(processor, state, authorResolution, changedByUserResolution) {

  init {
    // The number within the repository, as text: 7 gives "7".
    id = payload.pullRequest.number.toString()
    // A Gogs pull request carries no creation date, so the time it arrives is used.
    createdDate = System.currentTimeMillis()
    // The plain base branch name, e.g. "master".
    branch = payload.pullRequest.baseBranch
    title = payload.pullRequest.title
    description = payload.pullRequest.body
  }
}
