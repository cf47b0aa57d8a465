/*
 * Pulls pull requests and commits from Bitbucket Cloud page by page through BitBucketRest
 * callbacks and hands each item to the matching consumer. The processor's branch spec picks which
 * branches' commits are fetched, and a blank spec falls back to one unfiltered commit listing
 * labelled "master". Each commit is wrapped into a push-shaped change, so the commit consumer
 * handles it the same way as a pushed change.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.service.vcs.BranchSpec
import jetbrains.youtrack.integration.vcs.impl.VcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20Changes
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20Commit
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20ReferenceState
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucketRest
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.Bitbucket20ChangesWithRepo
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.Bitbucket20PullRequest
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor

class BitBucketImporter(
        val processor: XdBitBucketChangesProcessor, val rest: BitBucketRest,
        private val commitsConsumer: BitbucketVcsChangesConsumer,
        private val pullRequestConsumer: BitBucket20PullRequestConsumer
) : VcsDataImporter {

    override fun importPullRequests() {
        rest.pullRequests { page ->
            for (value in page.values) {
                // The author stands in as the user who last changed the request, so changedByMeta
                // resolves to the author.
                value.actor = value.author
                pullRequestConsumer.consume(value)
            }
        }
    }

    override fun importCommits() {
        val branches = arrayListOf<String>()
        processor.branch?.let {
            if (it.trim().isNotBlank()) {
                // A branch matches if the spec accepts either its plain name or its refs/heads
                // form, e.g. spec "refs/heads/main" keeps branch "main".
                rest.loadAllBranches().filterTo(branches) { branch ->
                    BranchSpec.match(it, branch) != null || BranchSpec.match(it, "refs/heads/${branch}") != null
                }
            }
        }

        // The elvis applies only to the else branch: a blank spec yields "master", while a
        // non-blank spec with no matching branch logs and ends the import.
        val matchingBranch =
                if (transactional { processor.branch.isNullOrBlank() }) "master" else branches.firstOrNull()
                        ?: return transactional {
                            processor.logInfo("No branches matches spec. Skipping import")
                        }
        // Reaching here with no branches means the spec was blank, so commits are fetched without
        // a branch filter and all labelled "master".
        if (branches.isEmpty()) {
            rest.commits { page ->
                page.values.forEach { commit ->
                    commit.branch = matchingBranch
                    commitsConsumer.consume(commit.toPayload())
                }
            }
        } else {
            // branches imported earlier are passed along so their commits are not fetched again
            val processedBranches = arrayListOf<String>()
            branches.forEach { branch ->
                rest.commits(branch, processedBranches) { page ->
                    page.values.forEach { commit ->
                        commit.branch = branch
                        commitsConsumer.consume(commit.toPayload())
                    }
                }
                // The branch is recorded only after its own commits are fetched, so its fetch does
                // not exclude itself.
                processedBranches.add(branch)
            }
        }
    }

    // wraps a single commit into a push-like change where old and new refs are the same
    private fun BitBucket20Commit.toPayload(): Bitbucket20ChangesWithRepo {
        val changes = BitBucket20Changes().also {
            it.commits = listOf(this)
            it.new = BitBucket20ReferenceState().also { ref ->
                ref.name = branch
                ref.target = this
            }
            // Old and new refer to the same ref state object.
            it.old = it.new
        }
        // Throws if the commit carries no repository.
        return Bitbucket20ChangesWithRepo(changes, this.repository!!)
    }
}
