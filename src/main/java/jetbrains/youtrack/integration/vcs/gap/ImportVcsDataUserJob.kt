package jetbrains.youtrack.integration.vcs.gap

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.job.XdImportVcsDataUserJob

open class  ImportVcsDataUserJob : UserJob() {
    override val xdEntity by entityDelegate<XdImportVcsDataUserJob>()
    var changesProcessor by directed(ChangesProcessor::class.java)

    /**
     * Returns false for every user, whatever the linked processor.
     */
    override fun isOperationPermitted() = false
}
