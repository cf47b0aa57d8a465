/*
 * Holds a repository's id, owner, name and full_name; id stays 0 when absent.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.annotation.JsonProperty

open class GogsRepository {
  var id: Long = 0
  lateinit var owner: GogsUser
  lateinit var name: String
  @JsonProperty("full_name") lateinit var fullName: String
}
