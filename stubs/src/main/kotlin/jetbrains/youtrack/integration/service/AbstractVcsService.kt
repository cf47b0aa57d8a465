// Stands in for the tracker's platform: the base of the service behind each kind of VCS integration.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList
import mu.KLogger
import mu.KotlinLogging

/**
 * Serves the processors of one entity type (VcsServiceRegistry finds it by that type). The
 * integration is off when the system property getSystemPropertyName() is "true".
 */
abstract class AbstractVcsService<P : XdVcsChangeProcessor> {
    protected val logger: KLogger = KotlinLogging.logger(javaClass.name)

    protected val vcsCommonService: VcsCommonService get() = jetbrains.youtrack.integration.service.vcsCommonService

    abstract val entityType: XdEntityType<P>

    /**
     * The name of the integration kind, e.g. "GitHub".
     */
    abstract val integrationType: String

    /**
     * The change with that hash as the VCS has it, or null.
     */
    abstract fun tryFindChange(processor: P, hash: String, change: VcsChange?): CommonChangeDTO?

    /**
     * The stored change as a DTO of this kind.
     */
    abstract fun mapChange(change: XdVcsChange): CommonChangeDTO

    /**
     * Whether the commands in a change's message are applied to the issue.
     */
    abstract fun shouldApplyCommand(issue: XdIssue, processor: P): Boolean

    open fun getSystemPropertyName(): String = "jetbrains.youtrack.disable${integrationType}VCSIntegration"

    open fun isEnabled(): Boolean = !java.lang.Boolean.getBoolean(getSystemPropertyName())

    fun isEnabled(server: XdVcsServer): Boolean = server.isEnabled

    /**
     * Fills the DTO from the stored change; id is the entity id.
     */
    fun tweakChangeDto(change: XdVcsChange, dto: CommonChangeDTO) {
        dto.id = change.xdId
        dto.version = change.version
        dto.date = change.date?.millis
        dto.files = change.files
        dto.comment = change.comment
        dto.branch = change.branch
        dto.user = change.user
        dto.userName = change.userName
        dto.mainProcessor = change.processor
        dto.processors = change.processors.toList()
    }

    /**
     * Runs the processing in a transaction, as the user when runAsUser is set.
     */
    fun executeProcessing(processor: P, user: XdUser, runAsUser: Boolean, body: () -> Unit) {
        logger.debug { "${processor.logPrefix} processing as ${user.login}" }
        transactional {
            runAs(user, runAsUser, body)
        }
    }
}
