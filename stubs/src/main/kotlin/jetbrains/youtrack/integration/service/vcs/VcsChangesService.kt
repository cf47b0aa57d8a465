// Stands in for the tracker's platform: takes in the VCS changes its integrations hand over.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.firstOrNull
import mu.KLogging
import org.joda.time.DateTime

/**
 * Stores each change as an XdVcsChange of the processor (the one with the same version is
 * updated) and writes one log line for it, naming the issues its message mentions: the
 * stand-in's plain form of attaching the change to them.
 */
open class VcsChangesService {
    companion object : KLogging()

    fun processChanges(processor: XdVcsChangeProcessor, changes: Sequence<CommonChangeDTO>) {
        transactional {
            changes.forEach { dto -> store(processor, dto) }
        }
    }

    private fun store(mainProcessor: XdVcsChangeProcessor, dto: CommonChangeDTO) {
        val existing = XdVcsChange.filterByMainProcessor(mainProcessor).firstOrNull { it.version == dto.version }
        val change = existing ?: XdVcsChange.new { processor = mainProcessor }
        change.version = dto.version
        change.date = dto.date?.let { DateTime(it) }
        change.files = dto.files
        change.comment = dto.comment
        change.branch = dto.branch
        change.user = dto.user
        change.userName = dto.userName
        (listOf(mainProcessor) + dto.processors).distinct().forEach {
            if (it !in change.processors) change.processors.add(it)
        }
        val issues = mentionedIssues(listOf(dto.comment))
        logger.info {
            "${mainProcessor.logPrefix} change ${dto.version} on branch ${dto.branch} by " +
                "${dto.user?.login ?: "unknown user (${dto.userName}, ${dto.noUserReason?.name})"} " +
                "${if (existing == null) "stored" else "updated"}, attached to issues " +
                "[${issues.joinToString(", ") { it.idReadable }}]"
        }
    }
}

val vcsChangesService = VcsChangesService()
