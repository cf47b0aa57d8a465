/*
 * Pulls pull requests and commits from a VCS hosting source, using lists and batched callbacks
 * supplied by subclasses, and hands each item to a consumer. Each success is flushed and each
 * failure is logged and reverted, so one bad item does not stop the rest. Commit import walks
 * branches in the given order and skips hashes already seen on earlier branches. It ends early on
 * cancellation, shutdown or a count limit, logging the reason.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.charisma.exception.ApplicationIsShuttingDownException
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.configuration.ParameterLoader
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

abstract class AbstractVcsDataImporter<PULL_REQUEST : Any, PUSH : Any, COMMIT>(
    open val commitsConsumer: AbstractVcsChangesConsumer<*, PUSH, *>,
    open val pullRequestsConsumer: AbstractPullRequestsConsumer<*, PULL_REQUEST>?,
    open val api: VcsRestClient<*, *>,
    open val processor: XdVcsHostingChangesProcessor
) : VcsDataImporter {

    companion object {
        /**
         * Read on every access, so a changed parameter applies during an import. An absent value
         * gives 10000, and a non-numeric one throws NumberFormatException.
         */
        val MAX_IMPORTED_COMMITS_COUNT
            get() = ParameterLoader.load("jetbrains.youtrack.vcs.import.max_count")?.toInt() ?: 10000
    }


    abstract val sortedBranches: List<String>

    abstract val pullRequests: List<PULL_REQUEST>

    abstract fun PULL_REQUEST.presentation(): String

    abstract fun COMMIT.hash(): String

    abstract fun COMMIT.toPayload(branch: String): PUSH

    abstract fun commits(
        importedBranch: String?,
        branch: String,
        action: (List<COMMIT>) -> Unit
    )


    override fun importPullRequests() {
        if (pullRequestsConsumer == null)
            return

        pullRequests.forEach { pr ->
            try {
                // Each pull request is flushed on its own. A failure is logged and reverted, then
                // the loop moves on to the next one.
                pullRequestsConsumer?.consume(pr)
                flush()
            } catch (th: Throwable) {
                processor.logException(th, "error adding pull request: #${pr.presentation()}", false, false)
                revert()
            }
        }
    }

    override fun importCommits() {

        // Bare names get a refs/heads/ prefix before matching, so main becomes refs/heads/main.
        // Branches whose match result is null are dropped, and the sorted order is kept.
        val branches = sortedBranches.filter { commitsConsumer.matchesBranchSpec(if(it.startsWith("refs/heads") ) it else "refs/heads/$it") != null }
        // Shared by all branches, so a commit reachable from several branches is consumed only
        // once, under the first branch whose batches yield it.
        val processed = HashSet<String>()
        var importedBranch: String? = null
        processor.logInfo("Going to import commits from $branches branches")
        var importedCount = 0
        try {
            branches.forEach { branch ->
                var index = 1
                // importedBranch is null while the first branch is read and holds that first
                // branch's name for every later one.
                commits(importedBranch, branch) { commits ->
                    processor.logInfo("Processing branch: $branch. Batch $index[${commits.size}]")
                    commits.filterNot { processed.contains(it.hash()) }.forEach { commit ->
                        processed.add(commit.hash())
                        try {
                            commitsConsumer.consume(commit.toPayload(branch))
                            flush()
                        } catch (t: Throwable) {
                            // stop the whole import if the job was cancelled
                            if (t.message == "Job was cancelled")
                                // Cancellation is recognised only by this exact message and
                                // becomes a stop exception that escapes the per-commit catch.
                                throw JobWasCancelledException()
                            processor.logException(t, "error adding commit: ${commit.hash()}", false, false)
                            revert()
                        }
                        // Failed commits count too. The check runs after each commit, so with the
                        // default of 10000 the import stops right after the 10001st.
                        importedCount += 1
                        if (importedCount > MAX_IMPORTED_COMMITS_COUNT)
                            throw ImportedCommitsLimitException()
                    }
                    index += 1
                    // Shutdown is checked once per batch, not once per commit.
                    if (applicationStateHolder.isShuttingDown()) {
                        throw ApplicationIsShuttingDownException()
                    }
                }
                if (importedBranch == null) {
                    importedBranch = branch
                }
            }
        } catch (e: JobWasCancelledException) {
            // The three stop exceptions end the import with only a log line. Any other exception
            // thrown outside the per-commit catch propagates to the caller.
            processor.logInfo("Import job was cancelled")
        } catch (e: ApplicationIsShuttingDownException) {
            processor.logInfo("Application is shutting down, cancelling import")
        } catch (e: ImportedCommitsLimitException) {
            processor.logInfo("Imported commits limit exceeded $importedCount > (MAX_IMPORTED_COMMITS_COUNT = $MAX_IMPORTED_COMMITS_COUNT)")
        }
    }

    abstract class StopImportException : RuntimeException()
    class ImportedCommitsLimitException : StopImportException()
    class JobWasCancelledException : StopImportException()
}
