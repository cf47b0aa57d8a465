/*
 * Adapts a generic VCS webhook payload to the shared change-consumer pipeline. The payload's
 * optional branch and its commits pass straight through, and the processor's path stands in as the
 * only repository path. Each commit becomes a GenericChangeDTO carrying the resolved user and the
 * commit's comment.
 */
package jetbrains.youtrack.integration.vcs.impl.generic

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.generic.api.GenericServerCommit
import jetbrains.youtrack.integration.vcs.impl.generic.api.GenericVcsServerWebHook
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor

internal class GenericVcsChangeConsumer(
    service: GenericVcsChangesService,
    processor: XdGenericVcsChangesProcessor
) : AbstractVcsChangesConsumer<XdGenericVcsChangesProcessor, GenericVcsServerWebHook, GenericServerCommit>(service, processor) {

    /**
     * A payload without a branch gives an empty list.
     */
    override fun getBranches(payload: GenericVcsServerWebHook) = listOfNotNull(payload.branch)

    override fun getRepositoryPaths(payload: GenericVcsServerWebHook) = listOfNotNull(processor.path)

    /**
     * Commits come only from the payload. branch and loadFromServer are ignored, so nothing is
     * loaded from a server.
     */
    override fun getCommits(payload: GenericVcsServerWebHook, branch: String, loadFromServer: Boolean) = payload.commits

    override fun createDto(commit: GenericServerCommit, userResolution: UserResolution): CommonChangeDTO =
        GenericChangeDTO(commit.version, processor, userResolution.user, commit.comment)

    override fun getVersion(commit: GenericServerCommit) = commit.version

    /**
     * The user name is passed first. The candidate list holds the name and the email, skipping
     * whichever is null.
     */
    override fun GenericServerCommit.userResolutionMetadata() = UserResolutionMetadata(
        user.userName,
        listOfNotNull(user.userName, user.email)
    )
}
