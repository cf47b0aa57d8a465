/*
 * Maps a GitLab user read from JSON by Jackson; every field is nullable, so a key that is missing
 * stays null.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

class GitLabUser {
    var id: Long? = null
    var username: String? = null
    var name: String? = null
    var email: String? = null
    @JsonProperty("public_email")
    var public_email: String? = null
}
