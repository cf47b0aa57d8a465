/*
 * Wraps an XdGenericVcsChangesProcessor entity and its generic server for the REST layer.
 * updateFrom copies fields from an incoming entity and sets fixed defaults when the entity is new.
 * URL parsing and credentials are trivial: the whole URL becomes the path, and the credentials
 * hold an empty string. The class also exposes a secret field and a read-only webhook URL built
 * from the landing URL and the entity id.
 */
package jetbrains.youtrack.integration.vcs.impl.generic.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.gap.PathAndBranch
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesServer
import jetbrains.youtrack.integration.vcs.persistence.XdVcsChangesProcessingOption

open class GenericVcsChangesProcessor : VcsHostingChangesProcessor() {

  override val xdEntity: XdGenericVcsChangesProcessor by entityDelegate()

  override val server: GenericVcsChangesServer
    get() = XodusDatabase.wrap(GenericVcsChangesServer::class.java, xdEntity.server.entity)

  override fun updateFrom(that: Entity) {
    // The cast throws if an entity of another type is passed in.
    that as GenericVcsChangesProcessor
    updateBasicFrom(that)
    // A new processor gets fixed settings: attach mode, the generic server, no issue lookup in
    // branch names; the secret is taken as given. Later updates change path only when url is provided.
    if(xdEntity.isNew) {
      xdEntity.path = that.url
      xdEntity.changesProcessingOption = XdVcsChangesProcessingOption.ATTACH
      xdEntity.server = XdGenericVcsChangesServer.get()
      xdEntity.skipLookupIssuesInBranchName = true
      apply(that, GenericVcsChangesProcessor::simpleAuthHeader)
    } else {
      if(that.provides(GenericVcsChangesProcessor::url)) {
        xdEntity.path = that.url
      }
      apply(that, GenericVcsChangesProcessor::simpleAuthHeader)
      applyLink(that, GenericVcsChangesProcessor::changesProcessingOption)
    }
  }

  override fun parseUrl(url: String, server: VcsHostingServer<*>): PathAndBranch {
    return PathAndBranch(url)
  }

  override fun credentials(pojo: VcsHostingChangesProcessor?): CredentialsDTO {
    return CredentialsDTO("")
  }

  override val defaultServer: String get() = "Generic"

  /**
   * Exposed under the name "secret"; the filter lets it through only when a project is present and
   * canUpdate returns true, and rejects it otherwise.
   */
  private val simpleAuthHeaderDelegate = string()
    .by("secret").filter { _, _ -> project?.canUpdate() ?: false }
  var simpleAuthHeader: String? by simpleAuthHeaderDelegate

  /**
   * Computed on each read, so the path ends in /api/vcsHooksReceiver/generic/ followed by the
   * entity's xdId.
   */
  private val webHookReceiveUrlDelegate = readOnlyDelegate<String> {
    "${VcsRestClient.landingUrl}/api/vcsHooksReceiver/generic/${this.xdEntity.xdId}"
  }
  val webHookReceiveUrl: String by webHookReceiveUrlDelegate
}
