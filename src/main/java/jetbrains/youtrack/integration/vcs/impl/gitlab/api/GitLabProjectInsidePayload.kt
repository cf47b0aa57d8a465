package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The "project" object of a webhook body.
 */
class GitLabProjectInsidePayload {
    var id: Long? = null

    @JsonProperty("path_with_namespace")
    var pathWithNamespace: String? = null
}
