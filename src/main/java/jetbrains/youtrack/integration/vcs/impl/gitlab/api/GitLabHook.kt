package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A project hook as the hooks API takes and returns it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class GitLabHook {
    var id: String? = null
    var url: String? = null
    var token: String? = null

    @JsonProperty("push_events")
    var pushEvents: Boolean? = null

    @JsonProperty("merge_requests_events")
    var mergeRequestsEvents: Boolean? = null

    @JsonProperty("job_events")
    var jobEvents: Boolean? = null
}
