package jetbrains.youtrack.integration.vcs.impl.gitlab.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor

open class GitLabChangesProcessor : VcsHostingChangesProcessor() {
    override val defaultServer: String = "GitLabServer"

    override val xdEntity: XdGitLabChangesProcessor by entityDelegate()

    override val server: GitLabServer? by directed(GitLabServer::class.java).filter(noopSecurityFilter())

    /**
     * The token can be set from JSON input but is never written back out in JSON responses.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token: String? by string()

    /**
     * With no pojo the stored token is used; otherwise the token is taken from the given processor,
     * which must be a GitLabChangesProcessor.
     */
    override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO = if (pojo == null) {
        CredentialsDTO(token)
    } else {
        CredentialsDTO((pojo as GitLabChangesProcessor).getFromPojoOrFind(GitLabChangesProcessor::token, true))
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The base class copies the shared fields; the token has to be copied here as well.
        this.apply(that, GitLabChangesProcessor::token)
    }

    /**
     * Splits at the first "/-/tree/": "group/sub/project/-/tree/dev" gives path
     * "group/sub/project" and branch "dev"; anything else is the project path with no branch.
     */
    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch =
            if (url.contains("/-/tree/")) {
                PathAndBranch(url.substringBefore("/-/tree/"), url.substringAfter("/-/tree/"))
            } else {
                PathAndBranch(url)
            }
}
