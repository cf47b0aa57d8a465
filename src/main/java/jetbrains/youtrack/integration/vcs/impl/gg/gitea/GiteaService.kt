/*
 * Spring service that connects Gitea to the shared VCS hosting layer. It supplies the processor
 * entity type and query, and builds one GiteaRest client per processor. Incoming webhook payloads
 * are routed to a push consumer or a pull request consumer. Stored changes are mapped back to
 * GiteaChangeDTO, and each importer it creates gets fresh consumers and a REST client bound to the
 * same processor.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.VcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.gg.GiteaUrlProvider
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPullRequestPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaPushPayload
import jetbrains.youtrack.integration.vcs.impl.gg.gitea.api.GiteaRest
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor

import kotlinx.dnq.query.XdQuery

import org.springframework.stereotype.Service

@Service("giteaService")
class GiteaService: VcsHostingService<XdGiteaChangesProcessor, GiteaRest>() {

    override val urlProvider = GiteaUrlProvider

    override val integrationType: String = "Gitea"

    override val entityType = XdGiteaChangesProcessor

    override val queryAll: XdQuery<XdGiteaChangesProcessor>
        get() = XdGiteaChangesProcessor.all()

    override fun rest(processor: XdGiteaChangesProcessor): GiteaRest {
        return GiteaRest(processor)
    }

    /**
     * Only the hash drives the lookup, through a new push consumer bound to this processor.
     */
    override fun tryFindChange(processor: XdGiteaChangesProcessor, hash: String, change: VcsChange?): CommonChangeDTO? =
        GiteaVcsChangesConsumer(this, processor).findCommit(hash)

    override fun consume(processor: XdGiteaChangesProcessor, payload: Any) {
        // A payload of any type other than the two below matches no branch, so nothing happens.
        when (payload) {
            is GiteaPushPayload -> GiteaVcsChangesConsumer(this, processor).consume(payload)
            is GiteaPullRequestPayload -> GiteaPullRequestConsumer(this, processor).consume(payload)
        }
    }

    /**
     * The shared fields are filled first; then the id is overwritten with the stored change's
     * version.
     */
    override fun mapChange(change: XdVcsChange): GiteaChangeDTO = GiteaChangeDTO().also {
        tweakChangeDto(change, it)
        it.id = change.version
    }

    /**
     * Each importer gets its own consumer and REST instances, all tied to the one processor passed
     * in.
     */
    override fun newImporter(processor: XdGiteaChangesProcessor): VcsDataImporter {
        val pullRequestConsumer = GiteaPullRequestConsumer(this, processor)
        val vcsChangesConsumer = GiteaVcsChangesConsumer(this, processor)
        val rest = rest(processor)
        return GiteaImporter(vcsChangesConsumer, pullRequestConsumer, rest, processor)
    }

}
