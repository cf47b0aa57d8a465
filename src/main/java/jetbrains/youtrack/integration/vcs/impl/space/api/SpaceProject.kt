/*
 * Immutable value wrapping a single project id string, compared by value.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceProject(
    val id: String
)
