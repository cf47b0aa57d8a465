/*
 * Immutable subscription pairing one subject code with lists of event type codes and filters.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceSubscription(
    val subjectCode: String,
    val eventTypeCodes: List<String>,
    val filters: List<SpaceSubscriptionFilter>
)
