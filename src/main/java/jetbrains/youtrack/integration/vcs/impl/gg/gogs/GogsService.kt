/*
 * Spring service that ties the Gogs integration together: it selects Gogs processors, builds a
 * GogsRest client for each processor, and sends webhook payloads to a consumer chosen by payload
 * type. Push payloads and commit lookups go through GogsVcsChangesConsumer, and pull request
 * payloads go through GogsPullRequestConsumer. Stored changes are mapped back into GogsChangeDTO.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.gg.GogsUrlProvider
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsPullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsPushPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsRest
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service("gogsService")
open class GogsService : VcsHostingService<XdGogsChangesProcessor, GogsRest>() {
  override val integrationType = "Gogs"
  override val entityType = XdGogsChangesProcessor
  override val urlProvider = GogsUrlProvider

  /**
   * Drops every entity that is an XdGiteaChangesProcessor, so this service handles only plain Gogs
   * processors.
   */
  override val queryAll: XdQuery<XdGogsChangesProcessor> get() = XdGogsChangesProcessor.all().filter { it !is XdGiteaChangesProcessor }

  override fun rest(processor: XdGogsChangesProcessor): GogsRest {
    return GogsRest(processor)
  }

  override fun tryFindChange(
    processor: XdGogsChangesProcessor,
    hash: String,
    change: VcsChange?
  ): CommonChangeDTO? {
    return GogsVcsChangesConsumer(this, processor).findCommit(hash)
  }

  override fun consume(processor: XdGogsChangesProcessor, payload: Any) {
    // Payloads of any other type are ignored.
    when (payload) {
      is GogsPushPayload -> {
        GogsVcsChangesConsumer(this, processor).consume(payload)
      }
      is GogsPullRequestPayload -> {
        GogsPullRequestConsumer(this, processor).consume(payload)
      }
    }
  }

  override fun mapChange(change: XdVcsChange): GogsChangeDTO {
    val dto = GogsChangeDTO()
    tweakChangeDto(change, dto)
    // Set after tweakChangeDto so that the id equals the stored version, just as the commit
    // constructor uses the sha for both.
    dto.id = change.version
    return dto
  }
}
