/*
 * Holds a list of commits, empty by default, with a nullable next string and a count.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceCommits(
    val data: List<SpaceCommit> = listOf(),
    val next: String?,
    val totalCount: Int
)
