/*
 * REST-facing view of a job that merges one VCS hosting changes processor into another, exposing
 * both processor links and checking whether the current user may run it.
 */
package jetbrains.youtrack.integration.vcs.gap

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.job.XdMergeVcsChangesProcessorJob

open class MergeVcsChangesProcessorUserJob : UserJob() {

    override val xdEntity by entityDelegate<XdMergeVcsChangesProcessorJob>()
    var processorFrom by directed(VcsHostingChangesProcessor::class.java)
    var processorTo by directed(VcsHostingChangesProcessor::class.java)

    override fun updateFrom(that: Entity) {
        // Copies processorTo before processorFrom from the incoming entity. The cast throws
        // ClassCastException if that is another type.
        that as MergeVcsChangesProcessorUserJob
        applyLink(that, MergeVcsChangesProcessorUserJob::processorTo)
        applyLink(that, MergeVcsChangesProcessorUserJob::processorFrom)
    }

    override fun isOperationPermitted(): Boolean {
        // Holders of ADMIN_UPDATE_APP always pass. Anyone else needs both links set and both
        // processors updatable, so a user who can update processorFrom but not processorTo is
        // denied.
        return if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
            processorFrom?.canUpdate() == true && processorTo?.canUpdate() == true
        } else true
    }
}
