// Stands in for the tracker's platform: the beans that know the user jobs of an entity.
package jetbrains.charisma.executor

import jetbrains.youtrack.api.executor.XdUserJob
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

interface UserJobTypeAware {
    fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob>
}
