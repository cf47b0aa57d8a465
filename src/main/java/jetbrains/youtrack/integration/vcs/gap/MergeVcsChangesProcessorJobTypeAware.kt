/*
 * Finds merge user jobs for an entity by matching it against each job's processorFrom link.
 */
package jetbrains.youtrack.integration.vcs.gap

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.vcs.persistence.job.XdMergeVcsChangesProcessorJob

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
open class MergeVcsChangesProcessorJobTypeAware : UserJobTypeAware {
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> {
        // No type check precedes the query, and jobs where the entity is only processorTo are not
        // returned.
        return XdMergeVcsChangesProcessorJob.query(XdMergeVcsChangesProcessorJob::processorFrom eq entity)
    }
}
