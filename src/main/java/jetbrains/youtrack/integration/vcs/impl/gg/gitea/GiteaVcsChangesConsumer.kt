/*
 * Adapts Gitea push webhook payloads to the shared changes consumer. Each push yields exactly one
 * branch (the payload ref) and one repository path (the full name). Commits always come straight
 * from the payload, whatever loadFromServer says. Each commit becomes a GiteaChangeDTO whose
 * version is its sha.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea

import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsChangesConsumer
import jetbrains.youtrack.integration.vcs.impl.UserResolutionMetadata
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaCommit
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPushPayload
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor

class GiteaVcsChangesConsumer(vcsService: GiteaService,
                              processor: XdGiteaChangesProcessor) : AbstractVcsChangesConsumer<XdGiteaChangesProcessor, GiteaPushPayload, GiteaCommit>(vcsService, processor) {

    override fun getBranches(payload: GiteaPushPayload) = listOf(payload.ref)

    override fun getRepositoryPaths(payload: GiteaPushPayload) = listOf(payload.repository.fullName)

    override fun getCommits(payload: GiteaPushPayload, branch: String, loadFromServer: Boolean): List<GiteaCommit> = payload.commits

    override fun createDto(commit: GiteaCommit, userResolution: UserResolution) = GiteaChangeDTO(null, userResolution, commit, processor)

    override fun getVersion(commit: GiteaCommit) = commit.sha

    /**
     * The id prefers the author's email, then the committer's, and falls back to "unknown" when
     * both are null. The anchors collect each non-null email, username and name, author first,
     * with duplicates dropped and first order kept. For example, the same email on author and
     * committer gives one anchor, not two.
     */
    override fun GiteaCommit.userResolutionMetadata(): UserResolutionMetadata {
        val author = this.author
        val committer = this.committer
        val id = author?.email ?: committer?.email ?: "unknown"
        val anchors = listOfNotNull(
            author?.email,
            author?.username,
            author?.name,
            committer?.email,
            committer?.username,
            committer?.name
        ).distinct()
        return UserResolutionMetadata(id, anchors)
    }

}
