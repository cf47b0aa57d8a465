// Stands in for the tracker's platform: the base entity of every changes processor.
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.user.integrationUser.XdGenericVcsIntegrationUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdRequiredLink
import mu.KotlinLogging

private val logger = KotlinLogging.logger("jetbrains.youtrack.integration.VcsChangeProcessor")

/**
 * Brings changes (commits, pull requests) of one source into a project and its related projects.
 * Its log lines carry logPrefix; processing runs as correspondingSuperUser().
 */
abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChangeProcessor>()

    var project: XdProject by xdRequiredLink(XdProject)
    val relatedProjects by xdLinks(XdProject)

    /**
     * When changes were last processed, in milliseconds.
     */
    var synchronizedAt by xdNullableProp<Long>()

    /**
     * Whether the changes of the current transaction touch what the security log records: the
     * projects the processor brings changes into.
     */
    open val hasSensitiveChanges: Boolean
        get() = hasChanges(XdVcsChangeProcessor::project) || hasChanges(XdVcsChangeProcessor::relatedProjects)

    /**
     * Where the changes come from, for logs.
     */
    open val debugDestinationUrl: String get() = entity.toIdString()

    open val logPrefix: String get() = "[${entity.type} $xdId]"

    open val NO_EMAIL_REASON: XdNoUserReason get() = XdNoUserReason.VCS_NO_EMAIL
    open val NO_USER_REASON: XdNoUserReason get() = XdNoUserReason.VCS_NO_USER
    open val MULTI_USER_REASON: XdNoUserReason get() = XdNoUserReason.VCS_MULTIPLE_USERS
    open val NOT_COMMITER_USER_REASON: XdNoUserReason get() = XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP

    /**
     * The user changes are processed as.
     */
    open fun correspondingSuperUser(): XdUser = XdGenericVcsIntegrationUser.get()

    fun logInfo(message: String) = logger.info { "$logPrefix $message" }

    fun logDebug(message: String) = logger.debug { "$logPrefix $message" }

    fun logError(message: String) = logger.error { "$logPrefix $message" }

    /**
     * An error is logged at ERROR level, otherwise at WARN; the stack trace only when asked for.
     */
    fun logException(e: Throwable, message: String, error: Boolean, withStackTrace: Boolean) {
        val text = "$logPrefix $message: $e"
        when {
            error && withStackTrace -> logger.error(e) { text }
            error -> logger.error { text }
            withStackTrace -> logger.warn(e) { text }
            else -> logger.warn { text }
        }
    }
}
