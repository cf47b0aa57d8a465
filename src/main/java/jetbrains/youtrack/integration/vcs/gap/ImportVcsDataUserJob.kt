/*
 * REST-facing view of an import-data user job that exposes the job's changes processor link and
 * decides access from that processor.
 */
package jetbrains.youtrack.integration.vcs.gap

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.job.XdImportVcsDataUserJob

open class ImportVcsDataUserJob : UserJob() {
    override val xdEntity by entityDelegate<XdImportVcsDataUserJob>()
    var changesProcessor by directed(ChangesProcessor::class.java)

    override fun updateFrom(that: Entity) {
        // The cast fails with ClassCastException for an entity of another type. On success, only
        // the changesProcessor link is copied from that onto this job.
        that as ImportVcsDataUserJob
        applyLink(that, ImportVcsDataUserJob::changesProcessor)
    }

    /**
     * Permitted to whoever may update the linked processor; an unset processor denies.
     */
    override fun isOperationPermitted() = changesProcessor?.canUpdate() == true
}
