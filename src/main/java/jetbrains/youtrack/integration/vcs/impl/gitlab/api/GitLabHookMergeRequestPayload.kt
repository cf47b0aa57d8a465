/*
 * Holds a merge request webhook body: the acting user and the merge request read from
 * object_attributes.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

class GitLabHookMergeRequestPayload : GitLabHookPayload() {
    var user: GitLabUser? = null

    @JsonProperty("object_attributes")
    var mergeRequest: GitLabMergeRequest? = null

    /**
     * Gives 0 when the inherited project or its id is null.
     */
    override val projectId: Long get() = project?.id ?: 0
}
