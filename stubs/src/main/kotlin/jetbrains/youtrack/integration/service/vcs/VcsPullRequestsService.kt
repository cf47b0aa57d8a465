// Stands in for the tracker's platform: takes in the pull requests its integrations hand over.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging

/**
 * Stores the pull request as an XdPullRequest of the processor (the one with the same id is
 * updated) and writes one log line for it, naming the issues its title and description mention:
 * the stand-in's plain form of attaching the pull request to them.
 */
open class VcsPullRequestsService {
    companion object : KLogging()

    fun processPullRequest(processor: XdVcsChangeProcessor, dto: CommonPullRequestDTO) {
        transactional {
            val existing = XdPullRequest.filter { it.entity.getLink("processor") == processor.entity && it.id == dto.id }.firstOrNull()
            val pullRequest = existing ?: XdPullRequest.new { this.processor = processor }
            pullRequest.id = dto.id
            pullRequest.state = dto.state
            pullRequest.title = dto.title
            pullRequest.description = dto.description
            pullRequest.branch = dto.branch
            pullRequest.files = dto.files
            pullRequest.createdDate = dto.createdDate
            pullRequest.author = dto.author.user
            pullRequest.authorName = dto.author.displayName
            pullRequest.changedBy = dto.changedBy.user
            pullRequest.changedByName = dto.changedBy.displayName
            val issues = mentionedIssues(listOf(dto.title, dto.description))
            logger.info {
                "${processor.logPrefix} pull request #${dto.id} \"${dto.title}\" (${dto.state.name}) to branch " +
                    "${dto.branch} by ${dto.author.user?.login ?: dto.author.displayName} " +
                    "${if (existing == null) "stored" else "updated"}, attached to issues " +
                    "[${issues.joinToString(", ") { it.idReadable }}]"
            }
        }
    }
}

val vcsPullRequestsService = VcsPullRequestsService()
