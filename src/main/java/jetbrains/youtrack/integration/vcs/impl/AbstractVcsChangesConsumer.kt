/*
 * Splits a push payload into per-branch batches of commits, maps each commit to a CommonChangeDTO
 * and sends each batch to vcsChangesService under the processor's super user. consume accepts the
 * payload if any of its repository paths equals the processor path, ignoring case, and then
 * handles each branch on its own. For branches the spec rejects, the commits are read without
 * loading from the server and are only logged. For the other branches, the commits are loaded,
 * mapped and tagged with the logical branch. A commit whose user is outside the committers group
 * is dropped from pushes but kept by findCommit.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

abstract class AbstractVcsChangesConsumer<PROCESSOR : XdVcsHostingChangesProcessor, in PUSH : Any, COMMIT : Any>(
    vcsService: VcsHostingService<PROCESSOR, out VcsRestClient<PROCESSOR, COMMIT>>,
    processor: PROCESSOR
) : AbstractVcsPayloadConsumer<PROCESSOR, PUSH>(vcsService, processor),
        CommitLookup<COMMIT> {

    /**
     * This is redeclared with the COMMIT-typed client, so rest(processor).findCommit returns a
     * COMMIT that mapCommit accepts.
     */
    override val vcsService: VcsHostingService<PROCESSOR, out VcsRestClient<PROCESSOR, COMMIT>> = vcsService

    override fun consume(payload: PUSH) {
        val reposPathFromPayload = getRepositoryPaths(payload)
        val anyPathMatches = reposPathFromPayload.any {
            processor.path.equals(it, true)
        }

        if (!anyPathMatches) {
            processor.logError("Processor is not set to process changes from repository ${reposPathFromPayload.joinToString(",")}")
            return
        }

        val branches = getBranches(payload)
        branches.forEach { branch ->
            val logicalBranch = matchesBranchSpec(branch)
            if (logicalBranch == null) {
                processor.logBranchDoesNotMatch(getCommits(payload, branch, false), branch)
                return@forEach
            }

            val commits = getCommits(payload, branch)
            // An empty list is only logged. With no changes, nothing is processed and the
            // synchronized time is not set for this branch.
            if (commits.isEmpty()) {
                processor.logInfo("No commits loaded from push payload")
            }

            val changes = commits
                .mapNotNull { mapCommit(it, enforceCommittersGroup = true)?.apply { this.branch = logicalBranch } }

            if (changes.isNotEmpty()) {
                // This is a hook for subclasses, called once per non-empty branch batch before
                // processing. The default does nothing.
                beforeProcessing(changes, payload)
                vcsService.executeProcessing(processor, processor.correspondingSuperUser(), true) {
                    vcsChangesService.processChanges(processor, changes.asSequence())
                }
                vcsCommonService.setSynchronizedAt(processor)
            }
        }
    }

    protected open fun beforeProcessing(changes: List<CommonChangeDTO>, payload: PUSH) {}

    protected abstract fun getBranches(payload: PUSH): List<String>

    protected abstract fun getRepositoryPaths(payload: PUSH): List<String>

    protected abstract fun getCommits(payload: PUSH, branch: String, loadFromServer: Boolean = true): List<COMMIT>

    protected abstract fun createDto(commit: COMMIT, userResolution: UserResolution): CommonChangeDTO

    protected abstract fun getVersion(commit: COMMIT): String

    open fun resolveUser(commit: COMMIT): UserResolution = resolveUser(commit.userResolutionMetadata())

    abstract fun COMMIT.userResolutionMetadata(): UserResolutionMetadata

    override fun findCommit(version: String): CommonChangeDTO? {
        return vcsService.rest(processor).findCommit(version)?.let { mapCommit(it, enforceCommittersGroup = false) }
    }

    private fun mapCommit(commit: COMMIT, enforceCommittersGroup: Boolean): CommonChangeDTO? {
        val ur = resolveUser(commit)
        val user = ur.user
        if (user == null) {
            processor.logDebug("Could not find YouTrack user for ${ur.displayName} when processing ${getVersion(commit)}")
        } else if (enforceCommittersGroup && ur.noUserReason == XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP) {
            processor.logInfo("Skipping commit ${getVersion(commit)} by vcs user ${ur.displayName} (YouTrack user ${user.login}) since they do not belong to the committers group")
            return null
        }

        return createDto(commit, ur)
    }

    private fun XdVcsHostingChangesProcessor.logBranchDoesNotMatch(commits: List<COMMIT>, branch: String) {
        // Makes the message plural when there is more than one commit. One commit reads "commit a
        // since its branch", and two read "commits a,b since their branch".
        val multiple = commits.size > 1
        logInfo("Skipped commit${if (multiple) "s " else " "} ${commits.joinToString(",") { getVersion(it) }} since ${if (multiple) "their" else "its"} branch ($branch) does not match the spec ${this.getOneLineBranchSpec()}")
    }

}
