package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdNullableProp
import kotlinx.dnq.xdRequiredLink

/**
 * Turns the GitLab CI jobs of one name (matched ignoring case) into builds.
 */
class XdGitLabBuildProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdGitLabBuildProcessor>()

    var jobName by xdNullableProp<String>()

    /**
     * When the last job was processed, in milliseconds.
     */
    var lastJobDate by xdNullableProp<Long>()

    /**
     * What the processor knows of each branch its jobs ran on; each one's buildProcessor is this one.
     */
    val branchInfos by xdLinks(XdGitLabBranchInfo)

    private val processorLink = xdRequiredLink(XdGitLabChangesProcessor)

    /**
     * The owning processor. Setting it also lists this build processor in its buildProcessors.
     */
    var processor: XdGitLabChangesProcessor
        get() = processorLink.getValue(this, ::processor)
        set(value) {
            processorLink.setValue(this, ::processor, value)
            value.buildProcessors.add(this)
        }
}
