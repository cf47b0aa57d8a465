package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A GitLab webhook body. The concrete type is chosen by "object_kind"; any other kind (tag_push,
 * pipeline, note...) or a body without one is read as this base type, which the service ignores.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "object_kind",
    defaultImpl = GitLabHookPayload::class
)
@JsonSubTypes(
    JsonSubTypes.Type(value = GitLabHookPushPayload::class, name = "push"),
    JsonSubTypes.Type(value = GitLabHookMergeRequestPayload::class, name = "merge_request"),
    JsonSubTypes.Type(value = GitLabHookJobPayload::class, name = "build")
)
open class GitLabHookPayload {
    var project: GitLabProjectInsidePayload? = null
    var repository: GitLabRepositoryInsidePayload? = null
    var ref: String? = null

    @JsonProperty("project_id")
    open val projectId: Long = 0
}
