/*
 * Holds one commit as Jackson reads it from JSON, and derives the author email, name and date by
 * falling back from flat fields to the nested author object.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import com.fasterxml.jackson.annotation.JsonProperty

class GitLabCommit {
    lateinit var id: String
    var message: String? = null
    @JsonProperty("author_name")
    var author_name: String? = null
    @JsonProperty("author_email")
    var author_email: String? = null
    @JsonProperty("created_at")
    var createdAt: String? = null
    var timestamp: String? = null
    var author: GitLabUser? = null

    /**
     * Uses author_email first, reads the nested author's email only when it is null, and gives
     * null if both are absent.
     */
    val authorEmail: String?
        get() = author_email ?: author?.email

    val authorName: String?
        get() = author_name ?: author?.name

    // an empty creation date falls back to the timestamp
    val date: String?
        get() = (createdAt?.takeIf { it.isNotEmpty() } ?: timestamp)
}
