/*
 * Holds one page of applications; data is empty when the constructor omits it.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class SpaceApps(val data: List<SpaceApp> = emptyList(), val next: String?, val totalCount: Int)
