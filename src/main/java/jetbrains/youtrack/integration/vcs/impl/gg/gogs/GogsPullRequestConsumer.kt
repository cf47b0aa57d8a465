package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsPullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsUser
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

class GogsPullRequestConsumer(
  vcsService: GogsService,
  processor: XdGogsChangesProcessor
) : AbstractPullRequestsConsumer<XdGogsChangesProcessor, GogsPullRequestPayload>(
  vcsService,
  processor,
  vcsPullRequestsService
) {

  /**
   * The target (base) branch, as a git ref: "master" gives "refs/heads/master".
   */
  override fun getBranch(payload: GogsPullRequestPayload): String {
    return payload.pullRequest.baseBranch.asGitBranch()
  }

  override fun getRepositoryPath(payload: GogsPullRequestPayload): String {
    return payload.repository.fullName
  }

  /**
   * A merged pull request is MERGED, a closed one that was not merged is DECLINED, and any other
   * state counts as OPEN.
   */
  override fun createDto(
    payload: GogsPullRequestPayload,
    authorUserResolution: UserResolution,
    changedByUserResolution: UserResolution
  ): CommonPullRequestDTO {
    val state = when {
      payload.pullRequest.merged -> XdPullRequestState.MERGED
      payload.pullRequest.state == "closed" -> XdPullRequestState.DECLINED
      else -> XdPullRequestState.OPEN
    }
    return GogsPullRequestDTO(authorUserResolution, changedByUserResolution, payload, processor, state)
  }

  override fun getTitle(payload: GogsPullRequestPayload): String {
    return payload.pullRequest.title
  }

  override fun authorMeta(payload: GogsPullRequestPayload): UserResolutionMetadata {
    return metadata(payload.pullRequest.user)
  }

  /**
   * Uses the sender of the event, not the pull request author.
   */
  override fun changedByMeta(payload: GogsPullRequestPayload): UserResolutionMetadata {
    return metadata(payload.sender)
  }

  /**
   * The display name is the full name, or the login when the full name is empty. Email, username,
   * login and full name are offered for matching; empty ones are dropped and duplicates removed.
   */
  private fun metadata(user: GogsUser): UserResolutionMetadata {
    return UserResolutionMetadata(
      displayName = user.fullName.ifEmpty { user.login },
      vcsNames = listOf(user.email, user.username, user.login, user.fullName).filter { it.isNotEmpty() }.distinct()
    )
  }
}
