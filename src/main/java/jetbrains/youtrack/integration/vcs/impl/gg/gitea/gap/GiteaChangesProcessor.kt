/*
 * Configures a Gitea changes processor backed by a persistent XdGiteaChangesProcessor entity and
 * linked to a GiteaServer. It holds an access token, which credentials hands out and updateFrom
 * copies in. parseUrl splits a repository URL into a path and an optional branch.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap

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
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor

open class GiteaChangesProcessor : VcsHostingChangesProcessor() {

  override val xdEntity: XdGiteaChangesProcessor by entityDelegate()

  override val defaultServer = "GiteaServer"
  override val server by directed(GiteaServer::class.java).filter(noopSecurityFilter())

  /**
   * Jackson accepts the token on input but never writes it out.
   */
  @get:JsonIgnore
  @set:JsonProperty
  var token by string()

  override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO = if (pojo == null) {
    CredentialsDTO(token)
  } else {
    // With a pojo, the token is taken from it through getFromPojoOrFind rather than from this
    // entity.
    CredentialsDTO((pojo as GiteaChangesProcessor).getFromPojoOrFind(GiteaChangesProcessor::token, true))
  }

  override fun updateFrom(that: Entity) {
    // The base fields are copied first, and the token is copied after them.
    super.updateFrom(that)

    this.apply(that, GiteaChangesProcessor::token)
  }

  override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
    return if (url.contains("/src/")) {
      val branch = url.substringAfter("/src/")
      val parsedBranch = if (branch == "master") null else branch
      PathAndBranch(url.substringBefore("/src/"), parsedBranch)
    } else {
      PathAndBranch(url)
    }
  }
}
