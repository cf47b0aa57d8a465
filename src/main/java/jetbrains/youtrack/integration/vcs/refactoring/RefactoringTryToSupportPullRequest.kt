/*
 * One-time migration over every VCS hosting changes processor: enabled ones are marked as old
 * integration, and each one's stored migration-failed property is deleted before the refactoring
 * is marked applied.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.refactoring.XdRefactoring

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType

class RefactoringTryToSupportPullRequest : XdRefactoring() {
    override val name: String = "jetbrains.youtrack.integration.vcs.refactoring.RefactoringTryToSupportPullRequest"

    override fun apply() {
        val propName = XdVcsHostingChangesProcessor::migrationFailed.getDBName(XdVcsHostingChangesProcessor::class.getEntityType())
        XdVcsHostingChangesProcessor.all().asSequence().forEach { processor ->
            if (processor.enabled) processor.oldIntegration = true
            // Deleting the property makes migrationFailed read as null, which is the state the
            // pull-request scheduling query selects.
            processor.entity.deleteProperty(propName)
        }
        markApplied()
    }
}
