/*
 * Fills the common pull request fields from a GitLab merge request. The id is the project-scoped
 * iid, the branch is the target branch, and the file count is fixed at zero. The creation time is
 * parsed by toDatetime with the three patterns below.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab

import java.text.SimpleDateFormat
import java.util.Locale

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonPullRequestDTO
import jetbrains.youtrack.integration.vcs.impl.gitlab.api.GitLabMergeRequest

import org.joda.time.DateTimeZone

class GitLabMergeRequestDTO(authorUserResolution: UserResolution, changedByUserResolution: UserResolution, mergeRequest: GitLabMergeRequest, processor: XdVcsChangeProcessor, state: XdPullRequestState) : CommonPullRequestDTO(
    processor, state, authorUserResolution, changedByUserResolution
) {
    init {
        id = mergeRequest.iid
        // Locale.US keeps the parsing of zone names independent of the server locale. The third
        // pattern has no zone field, so its formatter is pinned to UTC and timestamps without a
        // zone are read as UTC.
        val formats = arrayOf(
            SimpleDateFormat(DATE_FORMAT, Locale.US),
            SimpleDateFormat(DATE_FORMAT_UTC, Locale.US),
            SimpleDateFormat(DATE_FORMAT_UTC_GLOBAL, Locale.US).also { it.timeZone = DateTimeZone.UTC.toTimeZone() }
        )
        createdDate = mergeRequest.createdAt?.toDatetime(formats)
        branch = mergeRequest.targetBranch
        files = 0
        title = mergeRequest.title
        description = mergeRequest.description
    }

    companion object {
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z"
        private const val DATE_FORMAT_UTC_GLOBAL = "yyyy-MM-dd'T'HH:mm:ss.SSS"
        private const val DATE_FORMAT_UTC = "yyyy-MM-dd HH:mm:ss zzz"
    }

}
