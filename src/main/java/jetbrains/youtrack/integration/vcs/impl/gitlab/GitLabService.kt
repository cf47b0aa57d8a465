/*
 * Acts as the GitLab hosting service that builds consumers, REST clients and importers for each
 * XdGitLabChangesProcessor. Each call creates new consumer and REST instances, so no state is
 * shared between calls. Incoming webhook payloads are sent to the push, merge request or build
 * consumer by their runtime type.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.impl.VcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabCommit
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookJobPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookMergeRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookPushPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabRestV4
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Service

@Service("gitLabService")
class GitLabService : VcsHostingService<XdGitLabChangesProcessor, GitLabRestV4>() {
    override val integrationType: String = "GitLab"
    override val entityType: XdGitLabChangesProcessor.Companion = XdGitLabChangesProcessor
    override val urlProvider: GitLabUrlProvider = GitLabUrlProvider

    /**
     * Searches for a commit by hash through a new push consumer; the change argument is not used.
     */
    override fun tryFindChange(processor: XdGitLabChangesProcessor, hash: String, change: VcsChange?) = GitLabPushConsumer(this, processor).findCommit(hash)
    /**
     * Only push payloads yield commits; every other payload type, and a push with null commits,
     * gives an empty list.
     */
    fun getCommits(payload: GitLabHookPayload): List<GitLabCommit> =
        when {
            payload is GitLabHookPushPayload -> payload.commits
            payload is GitLabHookMergeRequestPayload -> null /*TODO: implement this*/
            else -> null
        } ?: emptyList()

    override fun mapChange(change: XdVcsChange) = GitLabChangeDTO().also {
        tweakChangeDto(change, it)
        // The id is set after tweakChangeDto so that it always equals the stored change version.
        it.id = change.version
    }

    override fun rest(processor: XdGitLabChangesProcessor) = GitLabRestV4(processor)
    override fun newImporter(processor: XdGitLabChangesProcessor): VcsDataImporter = GitLabImporter(GitLabPushConsumer(this, processor), GitLabMergeRequestConsumer(this, processor), rest(processor), processor)
    override val queryAll: XdQuery<XdGitLabChangesProcessor> get() = XdGitLabChangesProcessor.all()

    /**
     * A payload of any type other than push, merge request or job is ignored, and the call returns
     * Unit.
     */
    override fun consume(processor: XdGitLabChangesProcessor, payload: Any) = when {
        payload is GitLabHookPushPayload -> GitLabPushConsumer(this, processor).consume(payload)
        payload is GitLabHookMergeRequestPayload -> GitLabMergeRequestConsumer(this, processor).consume(payload)
        payload is GitLabHookJobPayload -> GitLabBuildsConsumer(this, processor).consume(payload)
        else -> Unit
    }


}
