/*
 * Base of all Bitbucket Server webhook payloads. Jackson deserializes each payload into a subtype
 * chosen from its eventKey property, and this base keeps the fields every event shares.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.api

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * visible = true keeps eventKey filled on the object after the subtype is chosen. Any key not
 * listed below yields BitbucketStandaloneUnknownEventPayload instead of a failure.
 */
@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.PROPERTY,
  property = "eventKey",
  visible = true,
  defaultImpl = BitbucketStandaloneUnknownEventPayload::class
)
/**
 * All pull request events except pr:deleted share one payload class, and pushes arrive as
 * repo:refs_changed.
 */
@JsonSubTypes(
  JsonSubTypes.Type(value = BitbucketStandalonePushPayload::class, name = "repo:refs_changed"),
  JsonSubTypes.Type(value = BitbucketStandalonePullRequestPayload::class, name = "pr:opened"),
  JsonSubTypes.Type(value = BitbucketStandalonePullRequestPayload::class, name = "pr:modified"),
  JsonSubTypes.Type(value = BitbucketStandalonePullRequestPayload::class, name = "pr:reviewer:approved"),
  JsonSubTypes.Type(value = BitbucketStandalonePullRequestPayload::class, name = "pr:reviewer:unapproved"),
  JsonSubTypes.Type(value = BitbucketStandalonePullRequestPayload::class, name = "pr:merged"),
  JsonSubTypes.Type(value = BitbucketStandalonePullRequestPayload::class, name = "pr:declined"),
  JsonSubTypes.Type(value = BitbucketStandaloneDeletePullRequestPayload::class, name = "pr:deleted"),
)
abstract class BitbucketStandaloneEventPayload {
  @JsonProperty("eventKey")
  lateinit var eventKey: String
  lateinit var date: String
  lateinit var actor: BitbucketStandaloneUser

  companion object {
    /**
     * Pattern for the date field: seconds precision with an offset zone such as Z or +02.
     */
    const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"
  }
}
