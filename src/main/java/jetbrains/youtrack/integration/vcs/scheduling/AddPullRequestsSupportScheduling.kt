/*
 * Per-node cron job that adds pull-request support to old-integration processors whose
 * migrationFailed is still null. Each run handles at most ten such processors, and writing
 * migrationFailed takes a processor out of later runs.
 */
package jetbrains.youtrack.integration.vcs.scheduling

import java.util.Random

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.integration.vcs.impl.vcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.scheduling.LocalScheduling

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty

import org.springframework.stereotype.Service

@LocalScoped
@Service
class AddPullRequestsSupportScheduling : LocalCronScheduling() {

    /**
     * The seconds field is random from 0 to 57; for example, 17 fires at second 17 of every
     * minute.
     */
    override val cron: String = "${Random().nextInt(58)} */1 * * * ?"

    override fun shouldSchedule(): Boolean = getOldProcessorsWithUnsupportedPullRequests().isNotEmpty

    override fun execute() {
        // The batch is copied into a list before the loop writes migrationFailed, a field the
        // query filters on.
        getOldProcessorsWithUnsupportedPullRequests().asSequence().take(10).toList().forEach { processor ->
            try {
                val service = vcsHostingsServiceRegistry.serviceOf(processor)
                // If either check is false, the flag stays null and the processor is retried on a
                // later run.
                if (service.isEnabled(processor.server) && service.isEnabled()) {
                    service.addPullRequestSupport(processor)
                    processor.migrationFailed = false
                }
            } catch (e: Exception) {
                LocalScheduling.logger.warn(e) { "unable to add support of pull requests to web-hook" }
                // Marking the failure keeps the processor from being retried every minute.
                processor.migrationFailed = true
            }
        }
    }

    private fun getOldProcessorsWithUnsupportedPullRequests(): XdQuery<XdVcsHostingChangesProcessor> =
        XdVcsHostingChangesProcessor.filter { processor ->
            (processor.oldIntegration eq true) and (processor.migrationFailed eq null)
        }
}
