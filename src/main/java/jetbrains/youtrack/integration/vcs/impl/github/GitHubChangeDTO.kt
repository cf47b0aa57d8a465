/*
 * Turns a GitHub commit into the common change record, using the SHA as both id and version and
 * filling the date and comment from the commit.
 */
package jetbrains.youtrack.integration.vcs.impl.github

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.github.api.GitHubCommit

import org.eclipse.egit.github.core.Commit

class GitHubChangeDTO : CommonChangeDTO {

    constructor(issue: XdIssue?, userResolution: UserResolution, commit: Commit, processor: XdVcsChangeProcessor) : super(issue, processor, userResolution) {
        id = commit.sha
        version = commit.sha
        // Text timestamps of a GitHubCommit are parsed with DATE_FORMAT and stay null when absent;
        // other commits use the author date, or the current time when it is missing.
        date = when (commit) {
            is GitHubCommit -> commit.timestamp?.toDatetime(DATE_FORMAT)
            else -> commit.author?.date?.time ?: System.currentTimeMillis()
        }
        files = -1
        // Each literal ${revision} in the message becomes the SHA; an empty message yields "".
        comment = commit.message.takeIf { it.isNotEmpty() }?.replace("\${revision}", commit.sha) ?: ""
    }

    constructor() : super()

    companion object {
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
    }
}
