/*
 * Helpers for GitLab payloads: one derives a namespace/name repository path from a hook payload,
 * and the other turns a GitLab user into metadata for user resolution.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabHookPayload
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabUser

/**
 * A project path wins over the repository. Otherwise the last two non-empty segments of the
 * homepage are used, so a homepage ending in /group/sub/repo gives sub/repo. Logs and returns null
 * when neither is set or the homepage has fewer than two segments.
 */
fun GitLabHookPayload.extractRepositoryPath(processor: XdVcsChangeProcessor): String? = when {
    repository == null && project == null -> {
        processor.logError("Repository is not set in GitLab payload for project: " + this.projectId + " , ref: " + this.ref)
        null
    }
    project != null -> {
        project?.pathWithNamespace
    }
    else -> {
        val repositoryPathSegmentList = repository?.homepage?.split("/")?.filter { it.isNotEmpty() } ?: emptyList()
        if (repositoryPathSegmentList.size < 2) {
            processor.logError("Repository homepage path is too short: " + repository?.homepage)
            null
        } else {
            repositoryPathSegmentList[repositoryPathSegmentList.size - 2] + "/" + repositoryPathSegmentList[repositoryPathSegmentList.size - 1]
        }
    }
}
/**
 * Uses a placeholder name when the name is null, and keeps the non-null values among email, public
 * email and username as identifiers, with duplicates collapsed by the set.
 */
fun GitLabUser.metadata() = UserResolutionMetadata(
    this.name ?: "Unknown user",
    setOf(email, public_email, username).filterNotNull()
)
