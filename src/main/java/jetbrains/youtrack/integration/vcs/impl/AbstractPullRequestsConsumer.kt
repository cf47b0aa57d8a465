/*
 * Turns one pull request payload into a CommonPullRequestDTO and passes it to
 * VcsPullRequestsService under the processor's super user. consume first rejects payloads whose
 * repository path differs from the processor's path, ignoring case. It then skips branches that
 * the inherited branch spec check does not accept, and logs each rejection on the processor.
 * Subclasses supply the payload accessors and user metadata, and map resolves the author and the
 * changer before createDto builds the DTO. A full pass ends by marking the processor as
 * synchronized.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.service.vcs.VcsPullRequestsService
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

abstract class AbstractPullRequestsConsumer<PROCESSOR : XdVcsHostingChangesProcessor, in PULL_REQUEST : Any>(
    vcsService: VcsHostingService<PROCESSOR, out VcsRestClient<PROCESSOR, *>>,
    processor: PROCESSOR,
    private val vcsPullRequestsService: VcsPullRequestsService
) : AbstractVcsPayloadConsumer<PROCESSOR, PULL_REQUEST>(vcsService, processor) {

    override fun consume(payload: PULL_REQUEST) {

        val repoPathFromPayload = getRepositoryPath(payload)
        if (!processor.path.equals(repoPathFromPayload, true)) {
            processor.logError("Processor is not set to process pull requests from repository $repoPathFromPayload")
            return
        }

        val branch = getBranch(payload)

        // A null result from matchesBranchSpec means the branch is outside the spec. The non-null
        // logical branch is not used here, whereas the changes consumer stores it on each DTO.
        matchesBranchSpec(branch) ?: run {
            processor.logBranchDoesNotMatch(payload, branch)
            return
        }

        vcsService.executeProcessing(processor, processor.correspondingSuperUser(), true) {
            vcsPullRequestsService.processPullRequest(processor, map(payload))
        }

        // If executeProcessing throws, this line is skipped and the synchronized time stays
        // unchanged.
        vcsCommonService.setSynchronizedAt(processor)
    }

    protected abstract fun getBranch(payload: PULL_REQUEST): String

    protected abstract fun getRepositoryPath(payload: PULL_REQUEST): String?

    protected abstract fun createDto(
        payload: PULL_REQUEST,
        authorUserResolution: UserResolution,
        changedByUserResolution: UserResolution
    ): CommonPullRequestDTO

    protected abstract fun getTitle(payload: PULL_REQUEST): String

    abstract fun authorMeta(payload: PULL_REQUEST): UserResolutionMetadata

    abstract fun changedByMeta(payload: PULL_REQUEST): UserResolutionMetadata

    private fun map(pullRequest: PULL_REQUEST): CommonPullRequestDTO {
        val authorResolve = resolveUser(authorMeta(pullRequest))
        // A missing user is only logged at debug level. The DTO is still built from the resolution
        // that has no user.
        authorResolve.user ?: run { processor.logDebug("Could not find YouTrack user for ${authorResolve.displayName} when processing pull request ${getTitle(pullRequest)}") }

        val changedByResolve = resolveUser(changedByMeta(pullRequest))
        changedByResolve.user ?: run { processor.logDebug("Could not find YouTrack user for ${changedByResolve.displayName} when processing pull request ${getTitle(pullRequest)}") }

        return createDto(pullRequest, authorResolve, changedByResolve)

    }

    private fun XdVcsHostingChangesProcessor.logBranchDoesNotMatch(pullRequest: PULL_REQUEST, branch: String) {
        logInfo("Skipped pull request: ${getTitle(pullRequest)} since its branch ($branch) does not match the spec ${this.getOneLineBranchSpec()}")
    }

}
