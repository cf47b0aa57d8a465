/*
 * Base for Space webhook events, whose subclass Jackson picks from the className property. A
 * missing or unknown className falls back to RepoHeadsWebhookEvent.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * The repo-heads type name carries an S prefix that its class name lacks.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "className", defaultImpl = RepoHeadsWebhookEvent::class)
@JsonSubTypes(
    JsonSubTypes.Type(value = RepoHeadsWebhookEvent::class, name = "SRepoHeadsWebhookEvent"),
    JsonSubTypes.Type(value = CodeReviewWebhookEvent::class, name = "CodeReviewWebhookEvent"),
    JsonSubTypes.Type(value = CodeReviewUpdatedWebhookEvent::class, name = "CodeReviewUpdatedWebhookEvent")
)
abstract class WebhookEvent {
    abstract val className: String
}
