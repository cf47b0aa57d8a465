/*
 * Keeps each hosted VCS processor's remote webhook and API key in step with changes to the stored
 * processor. Adds and updates are handled only while the application is RUNNING, and removals are
 * always handled. The registry picks the hosting service for each processor. On update, the old
 * and current snapshots are resolved separately, so a processor that moved to another server can
 * remove its hook from the old one and create it on the new one.
 */
package jetbrains.youtrack.integration.vcs.plugin

import javax.ws.rs.BadRequestException

import jetbrains.charisma.user.XdApiKey
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.integration.vcs.impl.VcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.persistent.listeners.GlobalXdListener

import kotlinx.dnq.util.hasChanges

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class HostedVcsRepoChangesListener(
        private val servicesRegistry: VcsHostingsServiceRegistry
) : GlobalXdListener<XdVcsHostingChangesProcessor>() {
    companion object : KLogging()

    /**
     * A processor added as enabled gets an API key if it has none, and then its hook is created. A
     * disabled one is stored without any remote call.
     */
    override fun addedSyncBeforeConstraints(added: XdVcsHostingChangesProcessor) {
        if (!isCorrectStage()) return
        if (added.isEnabled) {
            createApiKeyIfNeeded(added)
            servicesRegistry.serviceOf(added).createHook(added)
        }

    }

    /**
     * Only the first matching branch runs. A change to enabled wins over a path change, and a path
     * change wins over the credential check.
     */
    override fun updatedSyncBeforeConstraints(old: XdVcsHostingChangesProcessor, current: XdVcsHostingChangesProcessor) {
        if (!isCorrectStage()) return
        val oldService = servicesRegistry.serviceOf(old)
        val currentService = servicesRegistry.serviceOf(current)
        when {
            current hasChanges XdVcsHostingChangesProcessor::enabled -> {
                // hooks are not changed while the server is disabled
                if(!current.server.isEnabled) {
                    val action = if(current.enabled) "enable" else "disable"
                    logger.warn { "Cannot $action hook: VCS server is disabled" }
                    return
                }

                createApiKeyIfNeeded(current)
                if (current.enabled) {
                    currentService.createHook(current)
                } else {
                    // The old snapshot addresses the hook being removed, but the current
                    // credentials are sent with the request.
                    oldService.deleteHook(old, current.credentials)
                    current.hookId = null
                    // The key is kept by let, the processor's link to it is cleared, and then the
                    // kept key entity is deleted.
                    current.apiKey.let {
                        current.apiKey = null
                        it?.delete()
                    }
                }
            }

        // the hook is recreated on each path change
            current hasChanges XdVcsHostingChangesProcessor::path -> {
                // Stored hook ids are reset even for a disabled processor. Only an enabled one
                // goes on to call the hosting service.
                createApiKeyIfNeeded(current)
                current.hookId = null
                current.id = null
                if (!current.isEnabled) return
                // If the server changed as well, the hook sits on the old server, so the old
                // credentials are used; otherwise the current ones are.
                oldService.deleteHook(old, if(current.hasChanges(XdVcsHostingChangesProcessor::server)) old.credentials else current.credentials)
                currentService.createHook(current)
            }

            // Changed credentials on an enabled processor are checked with a ping. Any failure
            // becomes a BadRequestException with a localized message, which rejects the change.
            current.enabled && current.hasChangesInCredentials() -> {
                try {
                    currentService.ping(current)
                } catch (t: Throwable) {
                    throw BadRequestException(localizer.localizedMsg("GithubRepoChangesListener.Invalid_credentials"), t)
                }
            }
        }
    }

    /**
     * Deleting the hook uses the removed processor's own credentials.
     */
    override fun removedSyncAfterConstraints(removed: XdVcsHostingChangesProcessor) {
        val service = servicesRegistry.serviceOf(removed)
        service.deleteHook(removed, removed.credentials)
    }

    private fun createApiKeyIfNeeded(proc: XdVcsHostingChangesProcessor) {
        if (proc.apiKey == null) {
            proc.apiKey = XdApiKey.create()
        }
    }

    private fun isCorrectStage(): Boolean = applicationStateHolder.get() == ApplicationState.RUNNING
}
