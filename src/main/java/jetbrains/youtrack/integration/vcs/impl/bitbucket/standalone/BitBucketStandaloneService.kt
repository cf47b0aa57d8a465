/*
 * Connects Bitbucket Server processors to the common hosting service by giving it the integration
 * name, the stored processor type, the URL builder and a REST client for each processor. Webhook
 * payloads are sent by type to a commit consumer or a pull request consumer, and a new consumer is
 * made for each call. Lookups of a commit by hash also go through the commit consumer. Stored
 * changes are turned back into change DTOs.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandalonePullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandalonePushPayload
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api.BitbucketStandaloneRest
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor

import kotlinx.dnq.query.XdQuery

import org.springframework.stereotype.Service

/**
 * Bitbucket Server (Data Center). History is not imported, so the default importer applies.
 */
@Service("bitBucketStandaloneService")
class BitBucketStandaloneService : VcsHostingService<XdBitbucketStandaloneChangesProcessor, BitbucketStandaloneRest>() {
  override val integrationType = "BitbucketServer"
  override val entityType = XdBitbucketStandaloneChangesProcessor
  override val urlProvider = BitbucketStandaloneUrlProvider

  /**
   * This is a getter, so each read runs a new query over all processors instead of keeping one
   * result.
   */
  override val queryAll: XdQuery<XdBitbucketStandaloneChangesProcessor> get() = XdBitbucketStandaloneChangesProcessor.all()

  /**
   * Each call builds a new client bound to the given processor.
   */
  override fun rest(processor: XdBitbucketStandaloneChangesProcessor) = BitbucketStandaloneRest(processor)

  override fun tryFindChange(
    processor: XdBitbucketStandaloneChangesProcessor,
    hash: String,
    change: VcsChange?
  ): CommonChangeDTO? = BitbucketStandaloneVcsChangesConsumer(this, processor).findCommit(hash)

  /**
   * Pushes and pull request events are processed. Deleted pull requests and unknown events are
   * ignored.
   */
  override fun consume(processor: XdBitbucketStandaloneChangesProcessor, payload: Any) {
    when (payload) {
      is BitbucketStandalonePushPayload -> BitbucketStandaloneVcsChangesConsumer(this, processor).consume(payload)
      is BitbucketStandalonePullRequestPayload -> BitbucketStandalonePullRequestsConsumer(this, processor).consume(payload)
    }
  }

  /**
   * The id is set after tweakChangeDto, so the stored version wins.
   */
  override fun mapChange(change: XdVcsChange): BitbucketStandaloneChangeDTO = BitbucketStandaloneChangeDTO().also {
    tweakChangeDto(change, it)
    // As a result the id equals the version, just as the commit constructor sets both to the
    // commit hash.
    it.id = change.version
  }
}
