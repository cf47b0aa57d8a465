package jetbrains.youtrack.integration.vcs.impl.github.api

import org.eclipse.egit.github.core.IRepositoryIdProvider
import org.eclipse.egit.github.core.Repository
import org.eclipse.egit.github.core.RepositoryHook
import org.eclipse.egit.github.core.User
import org.eclipse.egit.github.core.client.GitHubClient
import org.eclipse.egit.github.core.client.GitHubRequest
import org.eclipse.egit.github.core.service.RepositoryService

/**
 * The repository calls with what this egit version lacks: the default branch of a repository, the
 * events of a hook and long hook ids.
 */
class ExtendedRepositoryService(client: GitHubClient) : RepositoryService(client) {
    /**
     * Reads default_branch too. When the client skipped the owner of the answer (GitHubCli does),
     * the owner asked for is kept, so the repository still gives its "owner/name" id.
     */
    override fun getRepository(owner: String, name: String): Repository =
        (client.get(GitHubRequest().setUri("/repos/$owner/$name").setType(ExtendedRepository::class.java)).body as Repository)
            .apply { if (this.owner == null) this.owner = User().setLogin(owner) }

    fun deleteHook(repository: IRepositoryIdProvider, hookId: Long) = client.delete("/repos/${getId(repository)}/hooks/$hookId")
}

class ExtendedRepository : Repository() {
    lateinit var defaultBranch: String
}

/**
 * A hook with the events it is called for, sent when it is created.
 */
class ExtendedRepositoryHook : RepositoryHook() {
    var events: List<String>? = null
}

/**
 * Only repositories read by [ExtendedRepositoryService] have one.
 */
val Repository.defaultBranch get() = (this as ExtendedRepository).defaultBranch
