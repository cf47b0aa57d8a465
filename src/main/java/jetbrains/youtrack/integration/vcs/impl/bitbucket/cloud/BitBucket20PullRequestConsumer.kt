/*
 * Turns Bitbucket Cloud pull request payloads into the common pull request form. The base consumer
 * calls these overrides to read the destination branch, repository path, title and the author and
 * actor metadata, then asks createDto to build the record. Bitbucket state strings are mapped onto
 * XdPullRequestState, and the description has user mentions rewritten by the service before it is
 * stored. Branch specs are matched against both the plain branch name and its git ref form.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.vcsPullRequestsService
import jetbrains.youtrack.integration.vcs.impl.AbstractPullRequestsConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20User
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.Bitbucket20PullRequest
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor

class BitBucket20PullRequestConsumer(
        override val vcsService: BitBucketService,
        processor: XdBitBucketChangesProcessor
) : AbstractPullRequestsConsumer<XdBitBucketChangesProcessor, Bitbucket20PullRequest>(vcsService, processor, vcsPullRequestsService) {

    /**
     * The target branch of the request, not the source, is what gets checked against the branch
     * spec.
     */
    override fun getBranch(payload: Bitbucket20PullRequest): String = payload.destination.branch.name
    override fun getRepositoryPath(payload: Bitbucket20PullRequest): String? = payload.destination.repository.fullName
    /**
     * Maps the state string by exact, case-sensitive match, so a value such as "SUPERSEDED" or
     * "merged" is logged and stored as OPEN.
     */
    override fun createDto(payload: Bitbucket20PullRequest, authorUserResolution: UserResolution, changedByUserResolution: UserResolution): CommonPullRequestDTO =
        BitBucketPullRequestDTO(authorUserResolution, changedByUserResolution, payload, processor,
                when (payload.state) {
                    "MERGED" -> XdPullRequestState.MERGED
                    "OPEN" -> XdPullRequestState.OPEN
                    "DECLINED" -> XdPullRequestState.DECLINED
                    else -> {
                        processor.logInfo("Unknown state of pullRequest: ${payload.state}")
                        XdPullRequestState.OPEN
                    }
                },
                payload.title,
                vcsService.replaceUserMention(payload.description, processor)
        )

    override fun getTitle(payload: Bitbucket20PullRequest): String = payload.title
    override fun authorMeta(payload: Bitbucket20PullRequest): UserResolutionMetadata = metadata(payload.author)
    /**
     * During a bulk import the importer copies the author into actor, so both resolutions then use
     * the same nickname.
     */
    override fun changedByMeta(payload: Bitbucket20PullRequest): UserResolutionMetadata = metadata(payload.actor)

    // Bitbucket reports plain branch names, so the git ref form is tried as well
    override fun matchesBranchSpec(branchName: String): String? =
            super.matchesBranchSpec(branchName) ?: super.matchesBranchSpec(branchName.asGitBranch())

    /**
     * A null nickname gives the display name "Unknown user" and an empty list of names to resolve
     * against.
     */
    private fun metadata(user: BitBucket20User): UserResolutionMetadata =
            UserResolutionMetadata(user.nickname ?: "Unknown user", listOfNotNull(user.nickname))
}
