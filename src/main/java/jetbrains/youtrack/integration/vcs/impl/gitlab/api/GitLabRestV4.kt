/*
 * Sets the inherited GitLab REST client's API prefix to v4 and adds a lookup of one user by id.
 */
package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor

class GitLabRestV4(processor: XdGitLabChangesProcessor) : GitLabRest(processor) {
    override val apiPrefix = "api/v4"

    fun getUser(id: String): GitLabUser {
        // An id of 42 gives the path api/v4/users/42.
        val target = wr.path("api/v4/users/$id")
        return target.withToken().executeGet(GitLabUser::class.java)
    }
}
