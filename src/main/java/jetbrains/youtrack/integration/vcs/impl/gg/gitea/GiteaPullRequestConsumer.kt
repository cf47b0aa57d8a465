package jetbrains.youtrack.integration.vcs.impl.gg.gitea

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsUser
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor

class GiteaPullRequestConsumer(vcsService: GiteaService,
                               processor: XdGiteaChangesProcessor) : AbstractPullRequestsConsumer<XdGiteaChangesProcessor, GiteaPullRequestPayload>(vcsService, processor, vcsPullRequestsService) {

    /**
     * The target (base) branch, as a git ref: base "main" gives "refs/heads/main".
     */
    override fun getBranch(payload: GiteaPullRequestPayload) = payload.pullRequest.base.ref.asGitBranch()

    override fun getRepositoryPath(payload: GiteaPullRequestPayload) = payload.repository.fullName

    /**
     * A merged pull request is MERGED, a closed one that was not merged is DECLINED, and any other
     * state counts as OPEN.
     */
    override fun createDto(payload: GiteaPullRequestPayload,
                           authorUserResolution: UserResolution,
                           changedByUserResolution: UserResolution): CommonPullRequestDTO {
        val state = when {
            payload.pullRequest.merged -> XdPullRequestState.MERGED
            payload.pullRequest.state == "closed" -> XdPullRequestState.DECLINED
            else -> XdPullRequestState.OPEN
        }
        return GiteaPullRequestDTO(authorUserResolution, changedByUserResolution, payload, processor, state)
    }

    override fun getTitle(payload: GiteaPullRequestPayload) = payload.pullRequest.title

    override fun authorMeta(payload: GiteaPullRequestPayload) = metadata(payload.pullRequest.user)

    /**
     * Uses the sender of the event, not the pull request author.
     */
    override fun changedByMeta(payload: GiteaPullRequestPayload) = metadata(payload.sender)

    /**
     * The display name is the full name, or the login when the full name is empty. Email,
     * username, login and full name are offered for matching; empty ones are dropped and duplicates
     * removed.
     */
    private fun metadata(user: GogsUser): UserResolutionMetadata =
        UserResolutionMetadata(user.fullName.ifEmpty { user.login },
                               listOf(user.email, user.username, user.login, user.fullName).filter { it.isNotEmpty() }.distinct())
}
