package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdProp
import kotlinx.dnq.xdRequiredLink

/**
 * The state of one branch for a build processor: the commit its last job ran on, so the next job
 * is given the commits in between.
 */
class XdGitLabBranchInfo(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdGitLabBranchInfo>()

    var ref by xdNullableProp<String>()

    /**
     * When the record was made, in milliseconds.
     */
    var created by xdProp(0L)

    var lastJobSHA by xdNullableProp<String>()

    /**
     * Set when the branch was just created: the next job's commits then start with lastJobSHA
     * itself rather than after it.
     */
    var branchIgnited by xdProp(false)

    private val buildProcessorLink = xdRequiredLink(XdGitLabBuildProcessor)

    /**
     * The owning build processor. Setting it also lists this record in its branchInfos.
     */
    var buildProcessor: XdGitLabBuildProcessor
        get() = buildProcessorLink.getValue(this, ::buildProcessor)
        set(value) {
            buildProcessorLink.setValue(this, ::buildProcessor, value)
            value.branchInfos.add(this)
        }
}
