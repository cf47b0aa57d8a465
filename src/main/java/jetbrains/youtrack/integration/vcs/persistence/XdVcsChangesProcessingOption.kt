package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

/**
 * What a hosting processor does with a change: only attach it to the issues it mentions, also
 * apply the commands of its message to issues of the processor's projects, or to issues of any
 * project.
 */
class XdVcsChangesProcessingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdVcsChangesProcessingOption>() {
        val ATTACH by enumField()
        val ATTACH_AND_APPLY_COMMANDS by enumField()
        val ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS by enumField()
    }
}
