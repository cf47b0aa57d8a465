/*
 * Adapts a Bitbucket Server push payload for AbstractVcsChangesConsumer. It supplies the branch,
 * the repository path and the commits, turns each commit into a change DTO keyed by its id, and
 * resolves users from the commit author. Only the first entry of payload.changes is read. It gives
 * both the branch and the hash range whose commits are fetched page by page through the service's
 * REST client.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandaloneCommit
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandalonePushPayload
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor

class BitbucketStandaloneVcsChangesConsumer(
  override val vcsService: BitBucketStandaloneService,
  processor: XdBitbucketStandaloneChangesProcessor
) : AbstractVcsChangesConsumer<XdBitbucketStandaloneChangesProcessor, BitbucketStandalonePushPayload, BitbucketStandaloneCommit>(
  vcsService, processor
), BitbucketStandaloneUserResolver {
  /**
   * A push that touches several refs still reports one branch, and first() throws if changes is
   * empty.
   */
  override fun getBranches(payload: BitbucketStandalonePushPayload): List<String> {
    return listOf(payload.changes.first().refId)
  }

  /**
   * A leading "~" is removed from the project key, so key "~ABC" with slug "app" gives "ABC/app".
   */
  override fun getRepositoryPaths(payload: BitbucketStandalonePushPayload): List<String> {
    return listOf(payload.repository.project.key.removePrefix("~") + "/" + payload.repository.slug)
  }

  override fun getCommits(payload: BitbucketStandalonePushPayload, branch: String, loadFromServer: Boolean): List<BitbucketStandaloneCommit> {
    processor.logInfo("Loading comments for bitbucket server ${payload.repository.project.key}/${payload.repository.slug}")
    val rest = vcsService.rest(processor)
    // The REST client is built before this check, so it is created even when no commits are
    // loaded.
    if (!loadFromServer) {
      processor.logInfo("Do not load commits from server, because their branch didn't match in advance")
      return emptyList()
    }
    // A new branch (type ADD) has no earlier head, so since is left null instead of using
    // fromHash.
    val since = if (payload.changes.first().type == "ADD") null else payload.changes.first().fromHash
    // The range ends at the same (first) change's toHash, the head of the branch it is tied to.
    val until = payload.changes.first().toHash
    var commits = rest.getCommits(processor, since, until)
    processor.logInfo("Loaded ${commits.size} from bitbucket server from $since to $until. ${if (commits.lastPage) "All" else "Has more pages..."}")
    var requestCount = 0
    var allCommits = commits.values.toList()
    // follow further pages, at most 30 extra requests
    while (!commits.lastPage && requestCount < 30 && commits.values.isNotEmpty() && commits.nextPageStart != null) {
      requestCount++
      commits = rest.getCommits(processor, since, until, commits.nextPageStart!!)
      processor.logInfo("Loaded ${commits.size} from bitbucket server from $since to $until. From page $requestCount")
      allCommits += commits.values
    }
    return allCommits
  }

  override fun createDto(
    commit: BitbucketStandaloneCommit,
    userResolution: UserResolution
  ): CommonChangeDTO {
    return BitbucketStandaloneChangeDTO(null, userResolution, commit, processor, null)
  }

  override fun getVersion(commit: BitbucketStandaloneCommit): String {
    return commit.id
  }

  /**
   * Users are resolved from the commit author, not the committer.
   */
  override fun BitbucketStandaloneCommit.userResolutionMetadata(): UserResolutionMetadata {
    return userResolutionMetadata(this.author)
  }

  override fun matchesBranchSpec(branchName: String): String? {
    // The full ref name is tried first, and only refs/heads/ names fall back to the short form.
    // For example, "refs/heads/main" is retried as "main", while "refs/tags/v1" gets no second
    // try.
    return super.matchesBranchSpec(branchName) ?: if (branchName.startsWith("refs/heads/")) {
      super.matchesBranchSpec(branchName.substringAfter("refs/heads/"))
    } else null
  }
}
