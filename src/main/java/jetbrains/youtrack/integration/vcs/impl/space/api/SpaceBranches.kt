/*
 * Holds one page of repository heads; data is empty when the constructor omits it.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceBranches(val data: List<SpaceHead> = emptyList(), val next: String?, val totalCount: Int)
