package jetbrains.youtrack.integration.vcs.persistence.job

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.vcs.impl.vcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asIterable

/**
 * Deletes and creates again the hook of every enabled processor. One processor's failure is only
 * logged and never stops the others.
 */
class XdUpdateVcsHooksUserJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdUpdateVcsHooksUserJob>()

    override fun execute() {
        XdVcsHostingChangesProcessor.all().asIterable().filter { it.isEnabled }.forEach {
            val service = vcsHostingsServiceRegistry.serviceOf(it)
            try {
                service.deleteHook(it, it.credentials)
                it.hookId = null
            } catch (e: Exception) {
                it.logException(e, "Exception when deleting hook", false, false)
            }

            try {
                service.createHook(it)
            } catch (e: Exception) {
                it.logException(e, "Failed to create hook", true, false)
            }
        }
    }
}
