/*
 * Writes a security log line when a VCS change processor is created or deleted, and when an update
 * has sensitive changes. Each line describes the processor through dumpInfo.
 */
package jetbrains.youtrack.integration.vcs.plugin

import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.listeners.GlobalXdListener

import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class VcsSecurityLoggingIntegrationListener : GlobalXdListener<XdVcsChangeProcessor>() {
    companion object : KSecurityLogging()

    override fun addedSync(added: XdVcsChangeProcessor) {
        securityLogger.info("created: ${dumpInfo(added)}")
    }

    override fun updatedSync(old: XdVcsChangeProcessor, current: XdVcsChangeProcessor) {
        // Both snapshots are written, so the entry shows the before and after values of the
        // sensitive change.
        if (old.hasSensitiveChanges) {
            securityLogger.info("""
                integration changed from: 
                    ${dumpInfo(old)}
                to: 
                    ${dumpInfo(current)}
                """.trimIndent())
        }
    }

    override fun removedSyncAfterConstraints(removed: XdVcsChangeProcessor) {
        securityLogger.info("deleted: ${dumpInfo(removed)}")
    }

    /**
     * Lists the entity, the destination URL and the projects. For project A with related projects
     * B and C, the project part reads "A/[B, C]"; with no related projects it is just "A".
     */
    private fun dumpInfo(processor: XdVcsChangeProcessor): String =
            "integration [${processor.entity}] between ${processor.debugDestinationUrl} and ${
            (processor.project.name + processor.relatedProjects.toList().let {
                if (it.isNotEmpty()) {
                    "/[${it.joinToString(", ") { it.name }}]"
                } else ""
            })
            }"
}
