package jetbrains.youtrack.integration.vcs.persistence.job

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.vcs.impl.vcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.plugin.recreateHooks
import kotlinx.dnq.XdNaturalEntityType

/**
 * Deletes and creates again the hook of every enabled processor. One processor's failure is only
 * logged and never stops the others.
 */
class XdUpdateVcsHooksUserJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdUpdateVcsHooksUserJob>()

    override fun execute() = recreateHooks(vcsHostingsServiceRegistry)
}
