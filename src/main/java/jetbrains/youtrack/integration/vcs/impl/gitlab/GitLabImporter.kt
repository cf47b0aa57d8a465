/*
 * Adapts GitLab REST data to the shared VCS import flow so that branch history and open merge
 * requests look like incoming hook payloads. Branches and opened merge requests are fetched from
 * the api again on every property read. Commits arrive in batches through api.commits, and each
 * commit is wrapped into a push payload that carries only that commit for its branch. All push
 * payloads share one project descriptor built from the processor path, while each merge request
 * payload gets its own.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.vcs.impl.AbstractVcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabCommit
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookMergeRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookPushPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabProjectInsidePayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabRestV4
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

class GitLabImporter(
    override val commitsConsumer: GitLabPushConsumer,
    override val pullRequestsConsumer: GitLabMergeRequestConsumer,
    override val api: GitLabRestV4,
    processor: XdVcsHostingChangesProcessor
) : AbstractVcsDataImporter<GitLabHookMergeRequestPayload, GitLabHookPushPayload, GitLabCommit>(
    commitsConsumer, pullRequestsConsumer, api, processor
) {
    private val projectInsidePayload = GitLabProjectInsidePayload().also { it.pathWithNamespace = processor.path }

    /**
     * Drops merged branches and puts the default branch first, because sorting on !default orders
     * false before true. The sort is stable, so the other branches keep the api order, and
     * branches with a null name are skipped.
     */
    override val sortedBranches: List<String> get() = api.loadBranches()
        .asSequence()
        .filter { !it.merged }
        .sortedBy { !it.default }
        .mapNotNull { it.name }
        .toList()

    /**
     * The merge request author is also used as the user who changed it, since no hook sender
     * exists for data loaded through the api.
     */
    override val pullRequests: List<GitLabHookMergeRequestPayload> get() = api.loadOpenedMergeRequests().map {
        GitLabHookMergeRequestPayload().also { mergeRequestPayload ->
            mergeRequestPayload.project = GitLabProjectInsidePayload().also {
                it.pathWithNamespace = processor.path
            }
            mergeRequestPayload.mergeRequest = it
            mergeRequestPayload.user = it.author
        }
    }.toList()

    override fun GitLabHookMergeRequestPayload.presentation() = "${mergeRequest?.id} ${mergeRequest?.title}"
    override fun GitLabCommit.hash(): String = id
    /**
     * Builds a payload as if a push of exactly this one commit to refs/heads/<branch> had arrived,
     * so imported history goes through the same consumer as live pushes.
     */
    override fun GitLabCommit.toPayload(branch: String): GitLabHookPushPayload = GitLabHookPushPayload().also {
        it.ref = "refs/heads/${branch}"
        it.project = projectInsidePayload
        it.commits = listOf(this)
        it.totalCommitsCount = 1
    }

    override fun commits(importedBranch: String?, branch: String, action: (List<GitLabCommit>) -> Unit) =
        api.commits(importedBranch, branch, action)
}
