/*
 * Builds the common pull request record from a Space merge request. The resolutions, processor and
 * state go to the superclass. The init block then copies the remaining fields at construction.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceMergeRequest

open class SpacePullRequestDTO(
    authorResolution: UserResolution,
    changedByUserResolution: UserResolution,
    pullRequest: SpaceMergeRequest,
    processor: XdVcsChangeProcessor,
    state: XdPullRequestState,
    branch: String
) : CommonPullRequestDTO(processor, state, authorResolution, changedByUserResolution) {
    init {
        // The record's id is the merge request's number, not its id property.
        this.id = pullRequest.number
        this.createdDate = pullRequest.createdAt
        // The branch comes from the caller, not from the merge request.
        this.branch = branch
        this.title = pullRequest.title
        this.description = pullRequest.description
    }
}
