/*
 * Makes processorTo the main processor of every change whose main processor is processorFrom, and
 * updates each change's processor set to match; a job missing either link does nothing.
 */
package jetbrains.youtrack.integration.vcs.persistence.job

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink

/**
 * Moves the changes of processorFrom to processorTo, which becomes their main processor.
 */
class XdMergeVcsChangesProcessorJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdMergeVcsChangesProcessorJob>()

    var processorFrom by xdLink(XdVcsHostingChangesProcessor)
    var processorTo by xdLink(XdVcsHostingChangesProcessor)

    override fun execute() {
        val from = processorFrom ?: return
        val to = processorTo ?: return
        from.logInfo("Moving changes to ${to.logPrefix}")
        /**
         * toList() collects the matching changes before the loop replaces their main processor,
         * which is the field the query filters on.
         */
        XdVcsChange.filterByMainProcessor(from).toList().forEach { change ->
            change.processors.remove(change.processor)
            // Example: a change with main A and processors {A, B} ends with main C and processors
            // {B, C}.
            change.processor = to
            change.processors.add(to)
        }
    }
}
