/*
 * Turns Bitbucket Cloud push payloads into the repository paths, branches and commits that the
 * generic changes consumer processes. Each returned commit has its branch set. DTOs are built with
 * author metadata taken from the nickname and an e-mail found in the raw author string. A push
 * with no old state is treated as a new branch, and all of its commits are loaded over REST. A
 * truncated commit list is completed from the server only when loadFromServer is true.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import java.util.regex.Pattern

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20Commit
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.Bitbucket20ChangesWithRepo
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor

open class BitbucketVcsChangesConsumer(
    override val vcsService: BitBucketService,
    processor: XdBitBucketChangesProcessor
) : AbstractVcsChangesConsumer<XdBitBucketChangesProcessor, Bitbucket20ChangesWithRepo, BitBucket20Commit>(vcsService, processor) {

    override fun getRepositoryPaths(payload: Bitbucket20ChangesWithRepo): List<String> {
        return listOfNotNull(payload.repo.fullName)
    }

    override fun getBranches(payload: Bitbucket20ChangesWithRepo): List<String> {
        // When changes.new is null, the branch is reported as "master".
        return listOf(payload.changes.new?.name ?: "master")
    }

    override fun getCommits(payload: Bitbucket20ChangesWithRepo, branch: String, loadFromServer: Boolean): List<BitBucket20Commit> {
        // A null old state marks a newly created branch. Its commits come only from the server,
        // even when loadFromServer is false.
        if (payload.changes.old == null) {
            processor.logInfo("Received webhook for new created branch. Loading only new commit in created branch")
            val rest = vcsService.rest(processor)
            // The current branch is removed from the exclusion set, so that its own commits are
            // not filtered out.
            val excludeBranches = rest.loadAllBranches() - branch
            val newBranchCommits = arrayListOf<BitBucket20Commit>()
            // The callback runs once for each page. It tags every commit with the branch before
            // collecting it.
            rest.commits(branch, excludeBranches) { commitPage ->
                commitPage.values.forEach {
                    it.branch = branch
                }
                newBranchCommits.addAll(commitPage.values)
            }
            return newBranchCommits
        }
        val result = payload.changes.commits
        // The range runs from the old state to the last commit listed in the payload. Without
        // loadFromServer, only the payload commits are returned.
        val additionalCommits = if (payload.changes.truncated && loadFromServer) {
            processor.logInfo("Webhook commits were truncated, starting job to load them")
            processor.logInfo("Loading truncated comments for push ${payload.changes.new!!.target!!.hash}")
            val rest = vcsService.rest(processor)
            rest.getCommitsRange(processor, payload.changes.old, payload.changes.commits.last(), branch)
        } else emptyList()
        // Payload commits come first, followed by the commits loaded from the server. All of them
        // are then tagged with the branch.
        val list = result + additionalCommits
        list.forEach {
            it.branch = branch
        }
        return list
    }

    override fun getVersion(commit: BitBucket20Commit): String {
        return commit.hash
    }

    override fun matchesBranchSpec(branchName: String): String? {
        // The bare name is tried first, then the refs/heads/ form. For example, "main" still
        // matches a spec written as refs/heads/main.
        return super.matchesBranchSpec(branchName) ?: super.matchesBranchSpec("refs/heads/$branchName")
    }

    override fun createDto(commit: BitBucket20Commit, userResolution: UserResolution): BitBucketChangeDTO {
        return BitBucketChangeDTO(null, userResolution, commit, processor)
    }

    override fun BitBucket20Commit.userResolutionMetadata(): UserResolutionMetadata {
        // A missing nickname yields the display name "Unknown user", and that placeholder is not
        // added to vcsNames.
        val displayName = this.author.user?.nickname
        val rawAuthor = this.author.raw
        val fromEmail = rawAuthor.extractEmail()
        return UserResolutionMetadata(
            displayName = displayName ?: "Unknown user",
            vcsNames = setOf(fromEmail, displayName).filterNotNull()
        )
    }

    companion object {
        // lowercase character classes, matched case-insensitively
        private val EMAIL_PATTERN =
            """(([a-z0-9!#$%&'*+/=?^_`{|}~.-]+)@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*)""".toPattern(
                Pattern.CASE_INSENSITIVE
            )
    }

    // returns the first e-mail address found in the raw author string
    private fun String.extractEmail(): String? {
        val matcher = EMAIL_PATTERN.matcher(this)
        // find() scans for the first match anywhere in the string, and group() returns the whole
        // address. If nothing matches, the result is null.
        return if (matcher.find()) matcher.group() else null
    }


}
