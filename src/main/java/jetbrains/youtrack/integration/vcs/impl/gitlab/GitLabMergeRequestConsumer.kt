/*
 * Turns GitLab merge request hook payloads into pull request DTOs for the shared pull request
 * consumer. The base class asks these overrides for the branch, the repository path, the title and
 * both users' metadata, and then calls createDto, which also maps the GitLab state string. The
 * author is looked up through the processor's GitLab REST client, while the user who changed the
 * request is read straight from the payload.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookMergeRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabUser
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor

class GitLabMergeRequestConsumer(
    override val vcsService: GitLabService,
    processor: XdGitLabChangesProcessor
) : AbstractPullRequestsConsumer<XdGitLabChangesProcessor, GitLabHookMergeRequestPayload>(vcsService, processor, vcsPullRequestsService) {
    override fun getBranch(payload: GitLabHookMergeRequestPayload) = payload.mergeRequest?.targetBranch.asGitBranch()

    override fun getRepositoryPath(payload: GitLabHookMergeRequestPayload) = payload.extractRepositoryPath(processor)

    override fun getTitle(payload: GitLabHookMergeRequestPayload) = payload.mergeRequest?.title ?: ""
    /**
     * Requires mergeRequest to be set. Any state other than merged or closed, including opened,
     * counts as OPEN.
     */
    private fun getState(payload: GitLabHookMergeRequestPayload): XdPullRequestState = when (payload.mergeRequest!!.state) {
        "merged" -> XdPullRequestState.MERGED
        "closed" -> XdPullRequestState.DECLINED
        else -> XdPullRequestState.OPEN
    }

    /**
     * Prefers the id of the embedded author and otherwise uses authorId, then fetches the full
     * user over REST. If there is no id or no user is returned, the metadata of an empty
     * GitLabUser is used so that resolution always gets a value.
     */
    override fun authorMeta(payload: GitLabHookMergeRequestPayload): UserResolutionMetadata {
        val apiUser = payload.mergeRequest?.let {
            it.author?.id?.toString() ?: it.authorId
        }?.let { userId ->
            vcsService.rest(processor).getUser(userId)
        }

        return apiUser?.metadata() ?: GitLabUser().metadata()
    }

    /**
     * If the payload has no user, an empty GitLabUser stands in so that metadata is still
     * produced.
     */
    override fun changedByMeta(payload: GitLabHookMergeRequestPayload) = (payload.user ?: GitLabUser()).metadata()
    override fun createDto(
        payload: GitLabHookMergeRequestPayload,
        authorUserResolution: UserResolution,
        changedByUserResolution: UserResolution
    ): CommonPullRequestDTO = GitLabMergeRequestDTO(
        authorUserResolution,
        changedByUserResolution,
        payload.mergeRequest!!,
        processor,
        getState(payload)
    )

}
