/*
 * Runs the import for the linked processor: the registry picks the hosting service for that
 * processor, and the service's runImport gets the processor and false.
 */
package jetbrains.youtrack.integration.vcs.persistence.job

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.vcs.impl.vcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink

/**
 * Imports the pull requests and the commits of a processor's repository.
 */
class XdImportVcsDataUserJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdImportVcsDataUserJob>()

    var changesProcessor by xdLink(XdVcsHostingChangesProcessor)

    override fun execute() {
        /**
         * With no processor linked, the job ends at once and imports nothing.
         */
        val processor = changesProcessor ?: return
        vcsHostingsServiceRegistry.serviceOf(processor).runImport(processor, false)
    }
}
