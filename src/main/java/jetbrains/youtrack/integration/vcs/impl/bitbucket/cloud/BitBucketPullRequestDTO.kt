/*
 * Turns a Bitbucket Cloud pull request into the common pull request form. The superclass takes the
 * processor, the state and both user resolutions, and init copies the id, creation date and target
 * branch from the API object. Title and description arrive as separate arguments, not read from
 * the pull request, so the caller picks their text.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.Bitbucket20PullRequest
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.toBitbucketDateTime

open class BitBucketPullRequestDTO(
        authorResolution: UserResolution,
        changedByUserResolution: UserResolution,
        pullRequest: Bitbucket20PullRequest,
        processor: XdVcsChangeProcessor,
        state: XdPullRequestState,
        title: String,
        description: String?
) : CommonPullRequestDTO(processor, state, authorResolution, changedByUserResolution) {

    init {
        // The pull request number within the repository becomes the id.
        id = pullRequest.id.toString()
        // Uses the same toBitbucketDateTime conversion as the commit DTO uses for commit dates.
        createdDate = pullRequest.createdOn.toBitbucketDateTime()
        // Records the destination branch, a plain name such as "main".
        branch = pullRequest.destination.branch.name
        // The constructor parameters title and description shadow the inherited properties, so
        // "this." is needed to assign them.
        this.title = title
        this.description = description
    }
}
