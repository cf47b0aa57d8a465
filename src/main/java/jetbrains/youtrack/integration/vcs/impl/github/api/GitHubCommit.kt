/*
 * Webhook commit model whose sha getter and setter read and write the id field instead.
 */
package jetbrains.youtrack.integration.vcs.impl.github.api

import org.eclipse.egit.github.core.Commit

class GitHubCommit : Commit() {
    var id: String? = null

    var timestamp: String? = null

    override fun getSha() = id

    override fun setSha(sha1: String): GitHubCommit {
        id = sha1
        return this
    }

}
