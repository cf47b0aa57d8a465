/*
 * Holds a user's id, login, full_name, email and username; id defaults to 0, the rest are
 * lateinit.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import com.fasterxml.jackson.annotation.JsonProperty

open class GogsUser {
  var id: Long = 0
  lateinit var login: String
  @JsonProperty("full_name") lateinit var fullName: String
  lateinit var email: String
  lateinit var username: String
}
