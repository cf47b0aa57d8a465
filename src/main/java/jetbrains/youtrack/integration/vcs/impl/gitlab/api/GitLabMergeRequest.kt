/*
 * Holds one merge request as Jackson reads it from JSON, mapping snake_case keys such as
 * last_edited_at and target_branch onto camelCase properties.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

class GitLabMergeRequest {
    /**
     * Reading id or iid before Jackson sets them throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    lateinit var iid: String
    var title: String? = null
    var description: String? = null
    var url: String? = null
    var state: String? = null
    @JsonProperty("created_at")
    var createdAt: String? = null

    @JsonProperty("last_edited_at")
    var updatedAt: String? = null

    @JsonProperty("merge_status")
    var mergeStatus: String? = null

    @JsonProperty("author_id")
    var authorId: String? = null

    @JsonProperty("author")
    var author: GitLabUser? = null

    @JsonProperty("target_branch")
    var targetBranch: String? = null

    /**
     * Unlike the commit date, an empty or null creation date gives null here, with no fallback.
     */
    val date: String?
        get() = createdAt?.takeIf { it.isNotEmpty() }
}
