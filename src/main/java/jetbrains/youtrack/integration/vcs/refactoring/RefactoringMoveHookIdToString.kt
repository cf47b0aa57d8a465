/*
 * Converts each VCS processor's hookId from a stored Long into a String. The raw value is read and
 * deleted before the typed setter writes the text form; a value of any other type is removed and
 * not replaced.
 */
package jetbrains.youtrack.integration.vcs.refactoring

import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence

open class RefactoringMoveHookIdToString : XdRefactoring() {

    override fun apply() {
        XdVcsHostingChangesProcessor.all().asSequence().forEach { processor ->
            val oldValue = processor.entity.getProperty("hookId")
            processor.entity.deleteProperty("hookId")
            if (oldValue is Long) {
                processor.hookId = oldValue.toString()
            }
        }
        markApplied()
    }

    override val name = "jetbrains.youtrack.integration.github.refactoring.RefactoringMoveHookIdToString"
}
