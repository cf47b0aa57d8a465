/*
 * Base for consumers of hosting payloads. It holds the service and processor and supplies the
 * branch-spec matching and commit-author resolution that subclasses share.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcsUserResolutionService
import jetbrains.youtrack.integration.service.vcs.BranchSpec
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

abstract class AbstractVcsPayloadConsumer<PROCESSOR : XdVcsHostingChangesProcessor, in PAYLOAD>(
    override val vcsService: VcsHostingService<PROCESSOR, out VcsRestClient<PROCESSOR, *>>,
    override val processor: PROCESSOR
) : VcsPayloadConsumer<PROCESSOR, PAYLOAD> {
    /**
     * Line breaks in a multi-line spec are replaced by |, and a null or blank spec gives an empty
     * string.
     */
    protected fun XdVcsHostingChangesProcessor.getOneLineBranchSpec() = branch?.ifBlank { "" }?.replace("\n", "|") ?: ""

    open fun matchesBranchSpec(branchName: String): String? {
        val branchSpec = processor.branch
        // With no spec configured, every branch matches and its name comes back unchanged.
        // Otherwise BranchSpec.match decides, and AbstractVcsDataImporter treats null as no match.
        return if (!branchSpec.isNullOrEmpty()) BranchSpec.match(branchSpec, branchName) else branchName
    }

    companion object {
        const val DEFAULT_REF = "refs/heads/master"
    }

    protected open fun resolveUser(metadata: UserResolutionMetadata): UserResolution =
        if (metadata.vcsNames.isEmpty())
            UserResolution(null, metadata.displayName, processor.NO_EMAIL_REASON, null)
        else
            vcsUserResolutionService.resolveUser(
                processor,
                metadata.displayName,
                metadata.vcsNames,
                processor.NO_USER_REASON,
                processor.MULTI_USER_REASON,
                processor.NOT_COMMITER_USER_REASON
            )
}
