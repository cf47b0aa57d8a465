/*
 * Imports history from GitHub through GitHubRest and hands it to the commit and pull request
 * consumers. Branches and open pull requests are read from the API on every property access, and
 * commits arrive from api.commits as lists passed to the action.
 */
package jetbrains.youtrack.integration.vcs.impl.github

import jetbrains.youtrack.integration.vcs.impl.AbstractVcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.github.api.GitHubRest
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

import org.eclipse.egit.github.core.Commit

class GitHubImporter(override val commitsConsumer: GitHubChangesConsumer,
                     override val pullRequestsConsumer: GitHubPullRequestsConsumer,
                     override val api: GitHubRest,
                     processor: XdVcsHostingChangesProcessor) : AbstractVcsDataImporter<GitHubPullRequestEvent, GitHubPushEvent, Commit>(commitsConsumer, pullRequestsConsumer, api, processor) {

    private val path: String = processor.path ?: ""
    
    override val sortedBranches get() = api.branches

    override val pullRequests: List<GitHubPullRequestEvent> get() =
            api.openedPullRequests
                    .flatten()
                    .map { GitHubPullRequestEvent(path, it, it.user, it.state) }
    
    override fun GitHubPullRequestEvent.presentation(): String = pullRequest.number.toString()
    override fun Commit.hash(): String = sha ?: ""
    /**
     * Wraps one commit as a push to "refs/heads/<branch>", so branch dev gives the ref
     * refs/heads/dev, which GitHubChangesConsumer then reports as the branch.
     */
    override fun Commit.toPayload(branch: String): GitHubPushEvent = GitHubPushEvent(path, listOf(this), "refs/heads/$branch")

    override fun commits(importedBranch: String?, branch: String, action: (List<Commit>) -> Unit) =
            api.commits(importedBranch, branch, action)
}
