/*
 * Converts Space code-review events into common pull request DTOs for the shared consumer base
 * class. consume first loads the full merge request into the mergeRequest field and then hands off
 * to the base class. Every override reads that field, so they are valid only after this step.
 * createDto reads branch, which only getBranch assigns, so getBranch must run before createDto.
 * User metadata comes from the merge request author or the event principal. Missing profiles fall
 * back to a marker type that resolveUser turns into an unresolved user.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.space.api.CodeReviewEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.CodeReviewUpdatedWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.CodeReviewWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.CommitSetReviewRecord
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceMergeRequest
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceUserPrincipalDetails
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceUserWithEmailPrincipalDetails
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class SpaceApplicationPullRequestsConsumer(override val vcsService: SpaceService, processor: XdSpaceChangesProcessor) : AbstractPullRequestsConsumer<XdSpaceChangesProcessor, CodeReviewEvent>(vcsService, processor, vcsPullRequestsService) {
  /**
   * Instance state overwritten on each consumed event, not passed per call.
   */
  private lateinit var mergeRequest: SpaceMergeRequest
  lateinit var branch: String

  override fun consume(payload: CodeReviewEvent) {
    // Commit-set reviews are only logged; the merge request is not loaded and the base consume is
    // skipped.
    when (payload.review) {
      is CommitSetReviewRecord -> {
        processor.logDebug("Code reviews are not supported for space integration")
      }
      else -> {
        // The !! throws if the loader returns null, before any base processing happens.
        this.mergeRequest = vcsService.rest(processor).loadMergeRequestOrCodeReview(payload.review.id)!!
        super.consume(payload)
      }
    }
  }

  override fun getBranch(payload: CodeReviewEvent): String {
    // Takes the target head of the first branch pair, falling back to "refs/heads/master" when
    // there are no pairs or no head.
    branch = mergeRequest.branchPairs.firstOrNull()?.targetBranchInfo?.head ?: "refs/heads/master"
    return branch
  }

  override fun getRepositoryPath(payload: CodeReviewEvent): String? {
    val projectKey = mergeRequest.project.key.lowercase()
    // Webhook events build the path from the lowercased project key, so key "ABC" with repository
    // "app" gives "abc/app". Other events look up a stored pull request whose id equals the merge
    // request number. They return this processor's path only if that request belongs to this
    // processor, otherwise null.
    return when (payload) {
      is CodeReviewWebhookEvent -> "$projectKey/${payload.repository}"
      else -> XdPullRequest.filter { it.id eq mergeRequest.number }.firstOrNull()?.let {
        if (it.processor == processor) processor.path
        else null
      }
    }
  }

  override fun createDto(payload: CodeReviewEvent, authorUserResolution: UserResolution, changedByUserResolution: UserResolution): CommonPullRequestDTO {
    val state = mergeRequest.state
    val pullRequestState: XdPullRequestState = when {
      state == SPACE_MERGE_REQUEST_OPENED -> XdPullRequestState.OPEN
      // a closed or deleted request counts as merged only if all its branch pairs were merged
      state in listOf(SPACE_MERGE_REQUEST_CLOSED, SPACE_MERGE_REQUEST_DELETED) -> {
        // all returns true on an empty list, so a closed request with no branch pairs counts as
        // MERGED.
        if (mergeRequest.branchPairs.all { it.isMerged }) XdPullRequestState.MERGED
        else XdPullRequestState.DECLINED
      }
      else -> XdPullRequestState.OPEN
    }

    return SpacePullRequestDTO(authorUserResolution, changedByUserResolution, mergeRequest, processor, pullRequestState, branch)
  }

  override fun getTitle(payload: CodeReviewEvent): String = when (payload) {
    is CodeReviewUpdatedWebhookEvent -> payload.titleMod?.new ?: mergeRequest.title
    else -> mergeRequest.title
  }

  /**
   * Marker type that resolveUser detects to skip the normal lookup.
   */
  class SpaceUnknownUserResolution(displayName: String, vcsNames: List<String>) : UserResolutionMetadata(displayName, vcsNames)

  /**
   * By default the display name is the super user's full name, and the super user's login is the
   * only VCS name.
   */
  private fun getUnknownUserResolution(displayName: String = processor.correspondingSuperUser().fullName): UserResolutionMetadata =
    SpaceUnknownUserResolution(displayName, listOf(processor.correspondingSuperUser().login))

  private fun resolveUserById(id: String, fallbackUserName: String): UserResolutionMetadata {
    /**
     * Both a failed profile request and a profile without a username fall back to the unknown
     * resolution under the given name.
     */
    val profile = runCatching { vcsService.rest(processor).getProfile(id) }.getOrElse { return getUnknownUserResolution(fallbackUserName) }
    val username = profile?.username ?: return getUnknownUserResolution(fallbackUserName)
    /**
     * Blocked emails are dropped from the VCS names.
     */
    return UserResolutionMetadata(username, profile.emails.filter { !it.blocked }.map { it.email })
  }

  override fun authorMeta(payload: CodeReviewEvent): UserResolutionMetadata {
    val author = mergeRequest.createdBy
    // Prefers the username embedded in the merge request. Otherwise it fetches the profile by id,
    // and with no id it uses the event principal's name.
    return if (author != null && author.username != null)
      UserResolutionMetadata(author.username!!, author.emails.filter { !it.blocked }.map { it.email })
    else if (author?.id != null) resolveUserById(author.id!!, fallbackUserName = payload.meta.principal.name)
    else getUnknownUserResolution(payload.meta.principal.name)
  }

  override fun changedByMeta(payload: CodeReviewEvent): UserResolutionMetadata {
    val principal = payload.meta.principal
    // Principals with an email use both the email and the name as VCS names. User principals are
    // fetched by id, and anything else is unknown.
    return when (val details = principal.details) {
      is SpaceUserWithEmailPrincipalDetails -> UserResolutionMetadata(details.name, listOf(details.email, details.name))
      is SpaceUserPrincipalDetails -> resolveUserById(details.user.id, principal.name)
      else -> getUnknownUserResolution(principal.name)
    }
  }

  /**
   * Unknown resolutions get a null user with the no-access-to-profiles reason instead of the base
   * lookup.
   */
  override fun resolveUser(metadata: UserResolutionMetadata): UserResolution =
    if (metadata is SpaceUnknownUserResolution) UserResolution(null, metadata.displayName, XdNoUserReason.SPACE_NO_ACCESS_TO_PROFILES, null)
    else super.resolveUser(metadata)

  /**
   * Compared by exact, case-sensitive equality against mergeRequest.state.
   */
  companion object {
    const val SPACE_MERGE_REQUEST_OPENED = "Opened"
    const val SPACE_MERGE_REQUEST_CLOSED = "Closed"
    const val SPACE_MERGE_REQUEST_DELETED = "Deleted"
  }
}
