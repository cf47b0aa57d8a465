/*
 * When the notifyExternalComments setting changes, every enabled VCS hosting processor has its
 * remote hook recreated. Each processor is handled on its own, so an error on one is logged and
 * the loop moves on to the next.
 */
package jetbrains.youtrack.integration.vcs.plugin

import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.integration.vcs.impl.VcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.persistent.listeners.GlobalXdListener

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Service

@Service
open class NotificationConfigListener(
        private val servicesRegistry: VcsHostingsServiceRegistry
) : GlobalXdListener<XdNotificationsConfig>() {

    override fun updatedSync(old: XdNotificationsConfig, current: XdNotificationsConfig) {
        if (old hasChanges XdNotificationsConfig::notifyExternalComments) {
            recreateHooks(servicesRegistry)
        }
    }
}

/**
 * Deletes and creates again the hook of every enabled processor.
 */
fun recreateHooks(servicesRegistry: VcsHostingsServiceRegistry) {
    XdVcsHostingChangesProcessor.all().asIterable().filter { it.isEnabled }.forEach {
        val service = servicesRegistry.serviceOf(it)
        try {
            // A failed delete keeps the old hookId but does not stop the create that follows.
            service.deleteHook(it, it.credentials)
            it.hookId = null
        } catch (e: Exception) {
            it.logException(e, "Exception when deleting hook", false, false)
        }

        try {
            // A failed create is logged with different flags than a failed delete, and the loop
            // moves on to the next processor.
            service.createHook(it)
        } catch (e: Exception) {
            it.logException(e, "Failed to crate hook", true, false)
        }
    }
}
