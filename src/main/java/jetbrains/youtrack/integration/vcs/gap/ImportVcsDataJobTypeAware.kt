/*
 * Finds the import-data user jobs attached to a given VCS hosting changes processor.
 */
package jetbrains.youtrack.integration.vcs.gap

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.job.XdImportVcsDataUserJob

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
open class ImportVcsDataJobTypeAware : UserJobTypeAware {
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> {
        // An entity of any other type has no import jobs, so an empty query is returned instead of
        // comparing the changesProcessor link with an unrelated entity.
        if (entity !is XdVcsHostingChangesProcessor) {
            return XdUserJob.emptyQuery()
        }
        return XdImportVcsDataUserJob.query(XdImportVcsDataUserJob::changesProcessor eq entity)
    }
}
