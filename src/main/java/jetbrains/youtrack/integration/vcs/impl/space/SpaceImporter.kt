/*
 * Adapts a Space repository to the shared VCS import flow: branch names come from the API's branch
 * heads, commits are fetched by search, and each commit is wrapped in its own
 * RepoHeadsWebhookEvent payload. The commits() method runs one search per YouTrack project key. It
 * tags every returned commit with the branch, and for the main project it rewrites Space issue
 * mentions before passing each batch on. Merge requests are not imported, since the list is always
 * empty.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.integration.vcs.impl.AbstractVcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.space.api.RepoHeadsWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceCommit
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceMergeRequest
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceVCSRest
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import kotlinx.dnq.query.asSequence

class SpaceImporter(
    override val commitsConsumer: SpaceApplicationChangesConsumer,
    override val api: SpaceVCSRest,
    processor: XdSpaceChangesProcessor
) : AbstractVcsDataImporter<
    SpaceMergeRequest,
    RepoHeadsWebhookEvent,
    SpaceCommit>(commitsConsumer, null, api, processor) {

    /**
     * Branch order is whatever the API returns; only each branch's head name is kept.
     */
    override val sortedBranches: List<String>
        get() = api.branches.map { it.head }

    override val pullRequests: List<SpaceMergeRequest>
        get() = emptyList()

    override fun SpaceMergeRequest.presentation() = id

    override fun SpaceCommit.hash() = id

    override fun SpaceCommit.toPayload(branch: String) =
        RepoHeadsWebhookEvent().also { event ->
            event.newCommitId = id
            // The old commit is the first parent when the commit has one.
            event.oldCommitId = parents.firstOrNull() ?: "0000000000000000000000000000000000000000"
            event.alwaysMatchPath = true
            // Relies on refs having been set to the single branch in commits(); first() throws if
            // refs is empty.
            event.head = refs.first()
            event.commits = arrayListOf(this)
            event.hasMoreCommits = false
        }

    override fun commits(importedBranch: String?, branch: String, action: (List<SpaceCommit>) -> Unit) {
        // Requires processor.path to be set; the segment before the first "/" is uppercased, e.g.
        // "abc/repo" gives "ABC".
        val spaceKey = processor.path!!.split("/")[0].uppercase()
        // Space issue mentions look like "<SPACE>-T-<number>"; in the main project they are rewritten to YouTrack keys
        val issueMentionRegex = Regex("${spaceKey}-T-(\\d*)", RegexOption.IGNORE_CASE)
        // A set, so a related project sharing the main project's short name is searched only once.
        val projectKeys = setOf(processor.project.shortName) + processor.relatedProjects.asSequence().map { it.shortName }
        for (youtrackKey in projectKeys) {
          val isMain = youtrackKey == processor.project.shortName
          api.allCommits("head:$branch $youtrackKey-") { data ->
              data.forEach { commit ->
                 commit.refs = listOf(branch)
                 if (isMain) {
                     // With spaceKey "ABC" and main key "PRJ", "abc-T-12" becomes "PRJ-12"; the
                     // digits are optional, so "ABC-T-" becomes "PRJ-".
                     commit.fullMessage = commit.fullMessage.replace(issueMentionRegex, "$youtrackKey-\$1")
                 }
              }
              // Called once per batch the API hands back, after every commit in it has been
              // tagged.
              action(data)
          }
        }
    }
}
