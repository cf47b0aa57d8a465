/*
 * Translates GitHub pull-request webhook payloads into the shared pull-request model used by the
 * base consumer. The base class's hooks read the target branch, repository path and title from the
 * payload, build user-resolution metadata for the author and the sender, and create a DTO from the
 * two resolved users. Building that metadata may call the GitHub REST API through the service when
 * the payload has no email.
 */
package jetbrains.youtrack.integration.vcs.impl.github

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor

import org.eclipse.egit.github.core.User

class GitHubPullRequestsConsumer(
        override val vcsService: GitHubService,
        processor: XdGitHubChangesProcessor
) : AbstractPullRequestsConsumer<XdGitHubChangesProcessor, GitHubPullRequestEvent>(vcsService, processor, vcsPullRequestsService) {

    override fun getBranch(payload: GitHubPullRequestEvent): String {
        val base = payload.pullRequest.base
        // The base ref names the branch the pull request targets; base may be null, and it still
        // goes through asGitBranch.
        return base?.ref.asGitBranch()
    }

    override fun getRepositoryPath(payload: GitHubPullRequestEvent): String? {
        return payload.repositoryPath
    }

    override fun createDto(payload: GitHubPullRequestEvent,
                           authorUserResolution: UserResolution,
                           changedByUserResolution: UserResolution): CommonPullRequestDTO {

        val pullRequest = payload.pullRequest

        // GitHub reports only open or closed, so the merged flag splits closed into MERGED or
        // DECLINED; any other state, such as "open", maps to OPEN.
        val state = when {
            pullRequest.state == "closed" && pullRequest.isMerged -> XdPullRequestState.MERGED
            pullRequest.state == "closed" && !pullRequest.isMerged -> XdPullRequestState.DECLINED
            else -> XdPullRequestState.OPEN
        }

        return GitHubPullRequestDTO(authorUserResolution, changedByUserResolution, payload.pullRequest, processor, state)
    }

    override fun getTitle(payload: GitHubPullRequestEvent): String = payload.pullRequest.title ?: ""

    override fun authorMeta(payload: GitHubPullRequestEvent) = metadata(payload.pullRequest.user)

    override fun changedByMeta(payload: GitHubPullRequestEvent) = metadata(payload.sender)

    private fun metadata(user: User): UserResolutionMetadata {
        val login = user.login
        // Webhook user objects often lack an email, so the user is fetched by login over REST with
        // this processor's settings.
        val email = user.email ?: vcsService.rest(processor).getUser(login)?.email

        // The display name prefers the name, then the login, then "Unknown"; nulls are dropped, so
        // login "octo" with no email gives just ["octo"].
        return UserResolutionMetadata(user.name ?: login ?: "Unknown", listOfNotNull(login, email))
    }
}
