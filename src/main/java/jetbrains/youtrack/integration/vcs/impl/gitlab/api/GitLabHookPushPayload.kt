package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * GitLab lists at most 20 commits in a push; totalCommitsCount tells how many the push has.
 */
class GitLabHookPushPayload : GitLabHookPayload() {
    var before: String? = null
    var commits: List<GitLabCommit>? = null

    @JsonProperty("total_commits_count")
    var totalCommitsCount: Int = 0
}
