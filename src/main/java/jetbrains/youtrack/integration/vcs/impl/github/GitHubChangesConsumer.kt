/*
 * Feeds GitHub push events into the shared commit pipeline of AbstractVcsChangesConsumer. Each
 * event yields one branch, its ref or "" when missing, and one repository path. Its commits are
 * returned as carried, ignoring branch and loadFromServer, and each becomes a GitHubChangeDTO
 * identified by its SHA.
 */
package jetbrains.youtrack.integration.vcs.impl.github

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor

import org.eclipse.egit.github.core.Commit

class GitHubChangesConsumer(vcsService: GitHubService, processor: XdGitHubChangesProcessor) : AbstractVcsChangesConsumer<XdGitHubChangesProcessor, GitHubPushEvent, Commit>(vcsService, processor) {
    
    override fun getBranches(payload: GitHubPushEvent): List<String> = listOf(payload.ref ?: "")

    override fun getRepositoryPaths(payload: GitHubPushEvent): List<String> = listOf(payload.repositoryPath)

    override fun getCommits(payload: GitHubPushEvent, branch: String, loadFromServer: Boolean): List<Commit> = payload.commits

    override fun createDto(commit: Commit, userResolution: UserResolution): CommonChangeDTO = GitHubChangeDTO(null, userResolution, commit, processor)

    override fun getVersion(commit: Commit): String = commit.sha

    /**
     * The name prefers the author, then the committer, then ""; the candidates hold the author
     * email and name without nulls, so an email equal to the name collapses to one entry.
     */
    override fun Commit.userResolutionMetadata(): UserResolutionMetadata {
        return UserResolutionMetadata(
            author?.name ?: committer?.name ?: "",
            listOfNotNull(author?.email, author?.name).distinct()
        )
    }
}
