// Stands in for the tracker's platform: the REST wrapper base of changes processors.
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

/**
 * A changes processor of a project. Whoever may update the project may update the processor;
 * without a project, UPDATE_PROJECT is needed.
 */
abstract class ChangesProcessor : DatabaseEntity() {
    companion object {
        /**
         * Shows a value only to those who may update the processor.
         */
        val securityFilter = SecurityFilter { entity, _ -> (entity as? ChangesProcessor)?.canUpdate() ?: true }
    }

    override val xdEntity: XdVcsChangeProcessor by entityDelegate()

    var project by directed(Project::class.java)

    override fun canUpdate(): Boolean =
        project?.canUpdate() ?: security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
}
