/*
 * Turns a Space repository-heads webhook event into the commit list that the shared VCS changes
 * consumer base class processes for one processor. The event's head is the only branch, and the
 * repository path comes from the event or from the processor. Payload commits are used when they
 * suffice; otherwise a parent walk checks whether they reach the old commit, and if not, commits
 * are paged from the server, stopping early once already stored changes appear. Each commit
 * becomes a SpaceChangeDTO whose version is its id.
 */
package jetbrains.youtrack.integration.vcs.impl.space

import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.space.api.RepoHeadsWebhookEvent
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceCommit
import jetbrains.youtrack.integration.vcs.impl.space.api.SpaceVCSRest
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import java.util.LinkedList

open class SpaceApplicationChangesConsumer(
    vcsService: SpaceService,
    processor: XdSpaceChangesProcessor
) : AbstractVcsChangesConsumer<XdSpaceChangesProcessor, RepoHeadsWebhookEvent, SpaceCommit>(vcsService, processor) {

    override fun getBranches(payload: RepoHeadsWebhookEvent): List<String> {
        return listOf(payload.head)
    }

    /**
     * With alwaysMatchPath the processor's own path is returned, so the event matches it whatever
     * the repository is. Otherwise the path is the project key and the repository joined and
     * lowercased, e.g. key PRJ and repository Main give prj/main.
     */
    override fun getRepositoryPaths(payload: RepoHeadsWebhookEvent): List<String> {
        return listOf(
          if (payload.alwaysMatchPath) {
            processor.path ?: ""
          } else {
            "${payload.projectKey.key}/${payload.repository}".lowercase()
          }
        )
    }

    override fun getCommits(
        payload: RepoHeadsWebhookEvent,
        branch: String,
        loadFromServer: Boolean
    ): List<SpaceCommit> {

        with(processor) { logInfo("WebHookContent: head=${payload.head}, oldCommitID=${payload.oldCommitId}, newCommitId=${payload.newCommitId}, hasMoreCommits=${payload.hasMoreCommits}, attachedCommitIDS=${payload.commits.map { it.id }}") }

        val commits = payload.commits
        // Without loadFromServer, the payload commits are used even if they are incomplete.
        if (!loadFromServer) {
            return commits
        }
        // A newly created head whose payload lists all of its commits needs no server lookup.
        if (payload.created && !payload.hasMoreCommits) {
            return commits
        }

        // A null old id is replaced by a fixed hash, so the completeness check below still has a
        // target to compare parents against.
        val oldIdCorrected = payload.oldCommitId ?: "0000000000000000000000000000000000000000"
        if (checkPayloadCommitsAreComplete(oldIdCorrected, commits)) {
            return commits
        }
        // For a newly created head, the range starts at the last payload commit instead of the old
        // id. A null result falls back to the payload commits, while an empty list is returned as
        // it is.
        return loadCommitsFromHeadChange(
            if (payload.created) commits.last().id else payload.oldCommitId,
            payload.newCommitId,
            payload.head
        ) ?: commits
    }

    override fun createDto(commit: SpaceCommit, userResolution: UserResolution): CommonChangeDTO = SpaceChangeDTO(null, userResolution, commit, processor)

    override fun getVersion(commit: SpaceCommit): String = commit.id

    /**
     * The author name wins over the committer name, with an empty string as the last fallback.
     * Distinct non-null emails of both are kept.
     */
    override fun SpaceCommit.userResolutionMetadata(): UserResolutionMetadata = UserResolutionMetadata(
        author.name ?: committer.name ?: "",
        setOf(author.email, committer.email).filterNotNull()
    )

    /**
     * Returns an empty list when either hash is missing and null when either end is not found on
     * the server. Otherwise it returns the commits paged between the two hashes.
     */
    private fun loadCommitsFromHeadChange(fromHash: String?, toHash: String?, headName: String): List<SpaceCommit>? {

        if (fromHash == null) {
            processor.logInfo("oldId is null for head change")
            return emptyList()
        }

        if (toHash == null) {
            processor.logInfo("newId is null for head change")
            return emptyList()
        }

        val rest = vcsService.rest(processor) as SpaceVCSRest
        processor.logInfo("Loading changes from $fromHash to $toHash in $headName")

        if (rest.findCommit(fromHash) == null) {
            processor.logInfo("From revision not found in repo $fromHash")
            return null
        }
        // A target equal to NEW_BRANCH is handled like a revision that is not found.
        if (toHash == NEW_BRANCH || rest.findCommit(toHash) == null) {
            processor.logInfo("To revision not found in repo $toHash")
            return null
        }
        return run {
            var totalCommits = 0
            // Past 200 commits, stop once a page contains an already known change
            rest.getCommitsBetween(fromHash, toHash) { commits ->
                totalCommits += commits.size
                // The callback decides whether paging goes on. E.g. pages of 150 and 100 commits
                // give a total of 250, which is over 200, so the next page is requested only if no
                // commit in this page is already stored.
                totalCommits <= 200 || commits.none { tryFindOrNull(it) != null }
            }
        }
    }


    internal fun tryFindOrNull(commit: SpaceCommit) =
        with(commit) {
            // Only messages holding an issue-like token such as ABC-12 trigger a database lookup.
            // The lookup is for a change with this id as version, intersected with the processor's
            // filterByMainProcessor set.
            if (fullMessage.isNotBlank() && regex.find(fullMessage) != null) {
                XdVcsChange.filter { it.version.eq(id) }
                    .intersect(XdVcsChange.filterByMainProcessor(processor))
                    .firstOrNull()
            } else {
                null
            }
        }

    /**
     * Walks depth-first from the payload commits through their parents. It returns false as soon
     * as a parent is neither the old id nor in the payload, and true only if some commit has the
     * old id as a parent. An empty list gives false.
     */
    private fun checkPayloadCommitsAreComplete(headOldId: String, commits: List<SpaceCommit>): Boolean {
        val commitById = commits.associateBy { it.id }
        val visitStack = LinkedList<SpaceCommit>()
        var oldIdFound = false
        val visited = HashSet<String>()
        visitStack.addAll(commits)
        while (visitStack.isNotEmpty()) {
            val commit = visitStack.removeLast()
            // A commit reached both from the initial list and as a parent is walked only once.
            if (!visited.add(commit.id)) {
                continue
            }
            for (parentId in commit.parents) {
                // The old id ends the walk along this path, since older history is not looked for
                // in the payload.
                if (parentId == headOldId) {
                    oldIdFound = true
                    continue
                }
                commitById[parentId]?.let {
                    visitStack.add(it)
                } ?: run {
                    processor.logInfo("Incomplete push payload, loading rest of data from server")
                    return false
                }
            }
        }
        return oldIdFound
    }

    companion object {

        const val NEW_BRANCH = "0000000000000000000000000000000000000000"
        /**
         * Matches letters, digits or underscores, then a dash and digits.
         */
        val regex = Regex("""[a-zA-Z0-9_]+-\d+""")
    }
}
