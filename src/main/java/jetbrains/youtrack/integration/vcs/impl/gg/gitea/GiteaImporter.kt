/*
 * Adapts the Gitea REST client to the generic VCS importer, so imported history reaches the same
 * commit and pull request consumers as webhook events. It lists branch names and rebuilds each
 * open pull request as a webhook-style payload. It also wraps each commit in a push payload for
 * its branch. Loading commits is handed to the API, which passes lists of commits to the supplied
 * callback.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea

import jetbrains.youtrack.integration.vcs.impl.AbstractVcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaCommit
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPushPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaRepository
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaRest
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

class GiteaImporter(override val commitsConsumer: GiteaVcsChangesConsumer, override val pullRequestsConsumer: GiteaPullRequestConsumer, override val api: GiteaRest, processor: XdVcsHostingChangesProcessor) : AbstractVcsDataImporter<GiteaPullRequestPayload, GiteaPushPayload, GiteaCommit>(commitsConsumer, pullRequestsConsumer, api, processor) {
    override val sortedBranches: List<String> get() {
        // Names keep the order the API returns; no sorting is done here.
        return api.branches.map { it.name }
    }

    override val pullRequests: List<GiteaPullRequestPayload> get() {
        return api.getOpenPullRequests().map { pullRequest ->
            GiteaPullRequestPayload().apply {
                this.pullRequest = pullRequest
                this.repository = GiteaRepository().apply {
                    // The repository ref is set to the pull request's base branch.
                    ref = pullRequest.base.ref
                    // Throws if the processor has no path.
                    fullName = processor.path!!
                }
                sender = pullRequest.user
            }
        }.toList()
    }

    override fun GiteaPullRequestPayload.presentation(): String {
        return pullRequest.number.toString()
    }

    override fun GiteaCommit.hash(): String {
        return sha
    }

    override fun GiteaCommit.toPayload(branch: String): GiteaPushPayload {
        val commit = this
        return GiteaPushPayload().apply {
            // For branch main the ref becomes refs/heads/main, and the payload holds only this one
            // commit.
            ref = "refs/heads/$branch"
            commits = listOf(commit)
            repository = GiteaRepository().apply {
                fullName = processor.path!!
                ref = branch
            }
        }
    }

    /**
     * importedBranch is not used; each call loads the given branch from the API.
     */
    override fun commits(importedBranch: String?, branch: String, action: (List<GiteaCommit>) -> Unit) {
        api.loadCommitsFromBranch(branch, action)
    }
}
