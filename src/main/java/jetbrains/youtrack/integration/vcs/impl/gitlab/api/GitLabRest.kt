package jetbrains.youtrack.integration.vcs.impl.gitlab.api

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.Response

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.buildWebTarget
import jetbrains.youtrack.integration.vcs.impl.findCommit
import jetbrains.youtrack.integration.vcs.impl.getStandardHeaders
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor

import kotlinx.dnq.query.isNotEmpty

/**
 * GitLab REST client. Calls go to `<server url>/<apiPrefix>/...` with the processor's token in the
 * PRIVATE-TOKEN header; the project is addressed by its URL-encoded path, or by the numeric id a
 * webhook carries.
 */
abstract class GitLabRest(processor: XdGitLabChangesProcessor) : VcsRestClient<XdGitLabChangesProcessor, GitLabCommit>(processor) {

    companion object {
        private const val PAGE_SIZE = 100
    }

    abstract val apiPrefix: String

    /**
     * The server's base URL, without the API prefix. Built once on first use.
     */
    protected val wr: WebTarget by lazy(LazyThreadSafetyMode.NONE) {
        buildWebTarget(url, sslKey)
    }

    /**
     * Defaults to the processor's token; deleteHook, updateWebhook and isBaseUrl pass the caller's.
     */
    protected fun WebTarget.withToken(token: String? = processor.token): Invocation.Builder =
            getStandardHeaders().header("PRIVATE-TOKEN", token)

    /**
     * "group/sub/project" becomes "group%2Fsub%2Fproject", which GitLab takes in place of the id.
     */
    private fun project(id: String = URLEncoder.encode(processor.path, StandardCharsets.UTF_8.name())): WebTarget =
            wr.path(apiPrefix).path("projects/$id")

    /**
     * Push and merge request events are always on; job events only once the processor has build
     * processors.
     */
    private fun hook() = GitLabHook().also {
        it.url = landingUrl + "/api/vcsHooksReceiver/gitlab/" + processor.xdId
        it.token = processor.secret
        it.pushEvents = true
        it.mergeRequestsEvents = true
        it.jobEvents = processor.buildProcessors.isNotEmpty()
    }

    override fun createHook(): String {
        val target = project().path("hooks")
        // Throws if the created hook comes back without an id.
        return target.withToken().executePost(Entity.json(hook()), GitLabHook::class.java).id!!
    }

    override fun deleteHook(creds: CredentialsDTO) {
        val target = project().path("hooks/${processor.hookId}")
        target.withToken(creds.token).executeDelete()
    }

    override fun updateWebhook(creds: CredentialsDTO) {
        val target = project().path("hooks/${processor.hookId}")
        target.withToken(creds.token).executePut(Entity.json(hook()), GitLabHook::class.java)
    }

    /**
     * Succeeds only if the hooks of the project can be listed with the processor's token.
     */
    override fun ping() {
        project().path("hooks").withToken().executeGet(object : GenericType<List<GitLabHook>>() {})
    }

    override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
        val target = buildWebTarget(url, sslKey).path(apiPrefix).path("version")
        return runCatching {
            target.withToken(creds.token).executeGet(Response::class.java).status == 200
        }.getOrDefault(false)
    }

    override fun findCommit(hash: String): GitLabCommit? = findCommit("${processor.path}", hash) {
        project().path("repository/commits/$hash").withToken().executeGet(GitLabCommit::class.java)
    }

    fun loadBranches(): List<GitLabBranch> = ArrayList<GitLabBranch>().also { branches ->
        pages(project().path("repository/branches"), { branches.addAll(it) }) { it.executeGet(GitLabBranches::class.java) }
    }

    fun loadOpenedMergeRequests(): List<GitLabMergeRequest> = ArrayList<GitLabMergeRequest>().also { mergeRequests ->
        val target = project().path("merge_requests").queryParam("state", "opened")
        pages(target, { mergeRequests.addAll(it) }) { it.executeGet(object : GenericType<List<GitLabMergeRequest>>() {}) }
    }

    /**
     * Passes the commits of branch page by page, newest first. With importedBranch set, only the
     * commits not reachable from it ("importedBranch..branch").
     */
    fun commits(importedBranch: String?, branch: String, action: (List<GitLabCommit>) -> Unit) {
        val refName = if (importedBranch != null) "$importedBranch..$branch" else branch
        pages(project().path("repository/commits").queryParam("ref_name", refName), action) { it.executeGet(GitlabCommits::class.java) }
    }

    /**
     * The commits in the revision range "from..to", for example "abc~1..def".
     */
    fun commits(from: String, to: String): List<GitLabCommit> = ArrayList<GitLabCommit>().also { commits ->
        val target = project().path("repository/commits").queryParam("ref_name", "$from..$to")
        pages(target, { commits.addAll(it) }) { it.executeGet(GitlabCommits::class.java) }
    }

    /**
     * Names of the branches that contain the commit.
     */
    fun loadCommitRefs(projectId: Long, commit: GitLabCommit, token: String): List<String> =
            project(projectId.toString()).path("repository/commits/${commit.id}/refs").queryParam("type", "branch")
                    .withToken(token).executeGet(GitLabRefs::class.java).map { it.name }

    /**
     * Up to limit commits of branch made no later than until, newest first.
     */
    fun loadExtraCommits(projectId: Long, until: String, limit: Int, token: String, branch: String): List<GitLabCommit> {
        val commits = ArrayList<GitLabCommit>()
        val target = project(projectId.toString()).path("repository/commits")
                .queryParam("ref_name", branch)
                .queryParam("until", until)
        var page = 1
        do {
            val loaded = target.queryParam("per_page", PAGE_SIZE).queryParam("page", page)
                    .withToken(token).executeGet(GitlabCommits::class.java)
            commits.addAll(loaded.take(limit - commits.size))
            page++
        } while (loaded.size >= PAGE_SIZE && commits.size < limit)
        return commits
    }

    /**
     * Requests pages 1, 2, ... of PAGE_SIZE items until one comes back shorter.
     */
    private fun <T> pages(target: WebTarget, action: (List<T>) -> Unit, get: (Invocation.Builder) -> List<T>) {
        var page = 1
        do {
            val items = get(target.queryParam("per_page", PAGE_SIZE).queryParam("page", page).withToken())
            action(items)
            page++
        } while (items.size >= PAGE_SIZE)
    }
}
