/*
 * Turns a GitLab push webhook payload into the commit list that the shared changes consumer
 * processes, and records branch state for a newly pushed branch. The base consumer asks
 * getBranches and getRepositoryPaths for routing, getCommits for the commits, and createDto,
 * getVersion and userResolutionMetadata for each commit. When the payload lists fewer commits than
 * its total count, getCommits loads the rest through the processor's REST client. On a push whose
 * before value equals NEW_BRANCH_ID, commits that other branches also contain are dropped, and
 * beforeProcessing seeds a branch record for every build processor.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabCommit
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookPushPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabUser
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabBranchInfo
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import kotlinx.dnq.query.toList

class GitLabPushConsumer(override val vcsService: GitLabService, processor: XdGitLabChangesProcessor) :
    AbstractVcsChangesConsumer<XdGitLabChangesProcessor, GitLabHookPushPayload, GitLabCommit>(
        vcsService,
        processor
    ) {

    companion object {
        /**
         * getCommits and beforeProcessing compare payload.before against this value to detect a
         * push that creates a new branch.
         */
        const val NEW_BRANCH_ID = "0000000000000000000000000000000000000000"
    }

    /**
     * A payload with no ref yields a single empty branch name rather than an empty list.
     */
    override fun getBranches(payload: GitLabHookPushPayload) = listOf(payload.ref ?: "")
    override fun getRepositoryPaths(payload: GitLabHookPushPayload) = listOfNotNull(payload.extractRepositoryPath(processor))

    override fun getCommits(payload: GitLabHookPushPayload, branch: String, loadFromServer: Boolean): List<GitLabCommit> {
        val commits = payload.commits ?: emptyList()
        val commitIDS = commits.map { it.id }.toSet()

        // Server loading happens only when the payload is truncated and the caller allows it; for
        // example, 20 listed commits with a total of 100 triggers the load.
        val allCommits = if (commits.size < payload.totalCommitsCount && loadFromServer) {
            processor.logInfo("Push has truncated payload, loading commits manually")
            val lastCommit = commits.lastOrNull()
            // An empty commit list gives no date to page from, so the empty list is returned as
            // is.
            lastCommit ?: return commits
            val rest = vcsService.rest(processor)
            if (payload.before == NEW_BRANCH_ID) {
                processor.logInfo("New branch detected, checking if there are old commit in webhook payload")
                // check that all commits are from this new branch. Otherwise, old commits were added and we should process only new commits
                val newCommits = commits.filter { commit ->
                    val refs = rest.loadCommitRefs(payload.projectId, commit, processor.token!!)
                    // A commit is kept only if its refs name exactly this branch; a commit that is
                    // also on main returns two refs and is dropped.
                    refs.size == 1 && refs[0] == branch.removePrefix("refs/heads/")
                }
                //purge old commits if there are any
                if (newCommits.size != commits.size) {
                    processor.logInfo("Payload contained old commits, returning only new to branch $branch")
                    // This early return skips the extra load, so the commits fetched from the
                    // server never reach the second filter below.
                    return newCommits
                }
            }

            // The load starts from the last payload commit's date and is capped at the total plus
            // the payload size; commits already in the payload are removed to avoid duplicates.
            val extraCommits = rest.loadExtraCommits(
                payload.projectId,
                lastCommit.date!!,
                payload.totalCommitsCount + commits.size,
                processor.token!!,
                branch
            ).filterNot { commitIDS.contains(it.id) }

            // Because this branch runs only when the payload is smaller than the total, takeLast
            // keeps every payload commit, and they are appended after the loaded ones.
            extraCommits + commits.takeLast(payload.totalCommitsCount)
        } else commits

        // Runs the same one-ref filter again over the merged list, so the extra commits from the
        // server are also limited to the new branch.
        return if (payload.before == NEW_BRANCH_ID && loadFromServer) {
            val rest = vcsService.rest(processor)
            val inputSize = allCommits.size
            allCommits.filter { commit ->
                val refs = rest.loadCommitRefs(payload.projectId, commit, processor.token!!)
                refs.size == 1 && refs[0] == branch.removePrefix("refs/heads/")
            }.also {
                if (inputSize != it.size) {
                    processor.logInfo("Returning only new commits for branch. Filtered out ${inputSize - it.size} commits from older branches")
                }
            }
        } else allCommits
    }

    override fun createDto(commit: GitLabCommit, userResolution: UserResolution) = GitLabChangeDTO(null, userResolution, commit, processor)
    override fun getVersion(commit: GitLabCommit) = commit.id
    /**
     * Builds a GitLabUser from the author's id, username, name and email, so that user matching
     * can use whichever of them is present.
     */
    override fun GitLabCommit.userResolutionMetadata() = GitLabUser().apply {
        id = this@userResolutionMetadata.author?.id
        username = this@userResolutionMetadata.author?.username
        name = this@userResolutionMetadata.authorName
        email = this@userResolutionMetadata.authorEmail
    }.metadata()

    override fun beforeProcessing(changes: List<CommonChangeDTO>, payload: GitLabHookPushPayload) {
        // Only pushes that create a branch seed branch records; later pushes leave existing
        // records as they are.
        if (payload.before == NEW_BRANCH_ID) {
            processor.buildProcessors.toList().forEach {
                val branchInfo = it.branchInfos.toList().firstOrNull { bi -> bi.ref == payload.ref }
                val newRevision = payload.commits?.firstOrNull()?.id
                val newBranch = payload.ref
                // A record is added only when none exists for this ref and the payload has both a
                // ref and at least one commit, so a repeated webhook adds no duplicate.
                if (branchInfo == null && newRevision != null && newBranch != null) {
                    it.branchInfos.add(XdGitLabBranchInfo.new {
                        ref = newBranch
                        lastJobSHA = newRevision
                        branchIgnited = true
                        buildProcessor = it
                    })
                }
            }

        }
    }
}
