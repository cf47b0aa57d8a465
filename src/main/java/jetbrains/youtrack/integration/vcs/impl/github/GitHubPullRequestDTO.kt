/*
 * Maps an egit PullRequest onto the common pull request record, with the resolved author and
 * changer and the state supplied by the caller.
 */
package jetbrains.youtrack.integration.vcs.impl.github

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO

import org.eclipse.egit.github.core.PullRequest

class GitHubPullRequestDTO(authorResolution: UserResolution,
                           changedByUserResolution: UserResolution,
                           pullRequest: PullRequest,
                           processor: XdVcsChangeProcessor,
                           state: XdPullRequestState) : CommonPullRequestDTO(processor, state, authorResolution, changedByUserResolution) {
    init {
        id = pullRequest.number.toString()
        // Falls back to the current time when GitHub gave no creation date.
        createdDate = pullRequest.createdAt?.time ?: System.currentTimeMillis()
        // Uses the base ref, the branch the request merges into, and is null when the base is
        // absent.
        branch = pullRequest.base?.ref
        files = pullRequest.changedFiles
        title = pullRequest.title
        description = pullRequest.body
    }
    companion object {
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
    }
}
