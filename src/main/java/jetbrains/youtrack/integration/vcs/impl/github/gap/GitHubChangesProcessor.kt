/*
 * Represents a GitHub changes processor in the REST layer: it links to a GitHub server, holds an
 * OAuth token and turns repository URLs into a path and a branch. The token can be set through
 * JSON but is never written out. credentials() supplies it when connecting, and updateFrom copies
 * it after the base fields.
 */
package jetbrains.youtrack.integration.vcs.impl.github.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor

open class GitHubChangesProcessor : VcsHostingChangesProcessor() {
    override val server by directed(GitHubServer::class.java).filter(noopSecurityFilter())

    /**
     * JsonIgnore on the getter and JsonProperty on the setter make the token write-only, so
     * clients can send it but never read it back.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var oauthToken by string()

    override val defaultServer: String get() = "GithubServer"

    override val xdEntity by entityDelegate<XdGitHubChangesProcessor>()

    override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
        // Expects "owner/repo" or "owner/repo/tree/branch"; "acme/app/tree/dev" gives path
        // "acme/app" and branch "refs/heads/dev", while a branch containing a slash yields too
        // many parts and is rejected.
        val parts = url.split("/")
        return when {
            parts.size == 2 -> PathAndBranch(url)
            parts.size == 4 && parts[2] == "tree" -> PathAndBranch(parts[0] + "/" + parts[1], "refs/heads/" + parts[3])
            else -> throw IllegalArgumentException(Localization.invalidRepositoryFormat(url))
        }
    }

    override fun credentials(pojo: VcsHostingChangesProcessor?) = when (pojo) {
                                                                         // Without a pojo this entity's own token is used.
                                                                         null -> CredentialsDTO(oauthToken)
                                                                         else -> CredentialsDTO((pojo as GitHubChangesProcessor).getFromPojoOrFind(GitHubChangesProcessor::oauthToken, true))
                                                                     }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        this.apply(that, GitHubChangesProcessor::oauthToken)
    }
}
