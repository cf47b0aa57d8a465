package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A job ("build") event. ref is the branch name without "refs/heads/".
 */
class GitLabHookJobPayload : GitLabHookPayload() {
    var sha: String? = null

    @JsonProperty("build_id")
    var buildId: Long? = null

    @JsonProperty("build_name")
    var buildName: String? = null

    @JsonProperty("build_status")
    var buildStatus: String? = null

    @JsonProperty("pipeline_id")
    var pipelineId: Long? = null

    var commit: GitLabJobCommit? = null
}
