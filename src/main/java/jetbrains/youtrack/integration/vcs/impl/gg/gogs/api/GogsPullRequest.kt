/*
 * Adds Gogs base and head branches and repositories to the shared pull-request base, mapped from
 * snake_case JSON keys.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.BaseGGPullRequest

open class GogsPullRequest(): BaseGGPullRequest<GogsUser>() {
  /**
   * All four fields are lateinit, so reading one the JSON lacked throws.
   */
  @JsonProperty("base_branch") lateinit var baseBranch: String
  @JsonProperty("base_repo") lateinit var baseRepository: GogsRepository
  @JsonProperty("head_branch") lateinit var headBranch: String
  @JsonProperty("head_repo") lateinit var headRepository: GogsRepository
}
