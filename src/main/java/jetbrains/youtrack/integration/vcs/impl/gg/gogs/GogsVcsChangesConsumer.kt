/*
 * Turns a Gogs push payload into change records for the shared consumer base class. It takes one
 * branch from the pushed ref, one repository path from the repository's full name, and the commits
 * exactly as the payload lists them. Each commit is keyed by its sha, and its author and committer
 * identities feed user resolution.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommit
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsPushPayload
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

class GogsVcsChangesConsumer(
  vcsService: GogsService,
  processor: XdGogsChangesProcessor
) : AbstractVcsChangesConsumer<XdGogsChangesProcessor, GogsPushPayload, GogsCommit>(
  vcsService,
  processor
) {

  override fun getBranches(payload: GogsPushPayload): List<String> {
    return listOf(payload.ref)
  }

  override fun getRepositoryPaths(payload: GogsPushPayload): List<String> {
    return listOf(payload.repository.fullName)
  }

  override fun getCommits(
    payload: GogsPushPayload,
    branch: String,
    loadFromServer: Boolean
  ): List<GogsCommit> {
    // Commits are never fetched from the server here; branch and loadFromServer are not consulted.
    return payload.commits
  }

  override fun createDto(
    commit: GogsCommit,
    userResolution: UserResolution
  ): GogsChangeDTO {
    return GogsChangeDTO(null, userResolution, commit, processor)
  }

  override fun getVersion(commit: GogsCommit): String {
    return commit.sha
  }

  override fun GogsCommit.userResolutionMetadata(): UserResolutionMetadata {
    // The author's email wins, then the committer's email; with neither, for example when only
    // usernames are present, the name is "unknown".
    val name = author?.email ?: committer?.email ?: "unknown"
    val rawUserNames =
      listOfNotNull(
        author?.email,
        author?.username,
        author?.name,
        committer?.email,
        committer?.username,
        committer?.name
      )
    return UserResolutionMetadata(
      displayName = name,
      vcsNames = rawUserNames.distinct()
    )
  }
}
