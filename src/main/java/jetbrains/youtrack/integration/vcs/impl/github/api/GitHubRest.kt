/*
 * Talks to the GitHub REST API, or a self-hosted server at another host, on behalf of one changes
 * processor. It creates, deletes, updates and pings the repository webhook, and it looks up
 * commits, branches, open pull requests and users. It also feeds branch commits to a callback.
 * Each service getter builds a fresh GitHubClient from `url` after checking outbound-connection
 * permission. Most repository operations go through executeCall, which resolves the repository
 * from the processor's "owner/name" path and turns request failures into GitHubException. Commit
 * objects handed out get their sha copied from the wrapping RepositoryCommit.
 */
package jetbrains.youtrack.integration.vcs.impl.github.api

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.outboundConnectionManager
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import org.eclipse.egit.github.core.Commit
import org.eclipse.egit.github.core.IRepositoryIdProvider
import org.eclipse.egit.github.core.PullRequest
import org.eclipse.egit.github.core.Repository
import org.eclipse.egit.github.core.RepositoryCommit
import org.eclipse.egit.github.core.RepositoryHook
import org.eclipse.egit.github.core.User
import org.eclipse.egit.github.core.client.DateFormatter
import org.eclipse.egit.github.core.client.EventFormatter
import org.eclipse.egit.github.core.client.GitHubClient
import org.eclipse.egit.github.core.client.GitHubRequest
import org.eclipse.egit.github.core.client.PageIterator
import org.eclipse.egit.github.core.client.RequestException
import org.eclipse.egit.github.core.event.Event
import org.eclipse.egit.github.core.service.CommitService
import org.eclipse.egit.github.core.service.PullRequestService
import org.eclipse.egit.github.core.service.RepositoryService
import org.eclipse.egit.github.core.service.UserService

class GitHubRest(processor: XdGitHubChangesProcessor) : VcsRestClient<XdGitHubChangesProcessor, Commit>(processor) {
    companion object {
        const val HOOK_NAME = "web"

        private fun getOwner(repo: XdGitHubChangesProcessor) = getOwner(repo.path)
        private fun getName(repo: XdGitHubChangesProcessor) = getName(repo.path)
        /**
         * A null path fails at `!!` with NullPointerException before any split.
         */
        private fun getOwner(repoPath: String?) = splitAndCheck(repoPath!!)[0]
        private fun getName(repoPath: String?) = splitAndCheck(repoPath!!)[1]
        /**
         * "octo/app" splits into ["octo", "app"], while "app" or "octo/app/x" fails the require
         * with IllegalArgumentException.
         */
        private fun splitAndCheck(repoPath: String) = repoPath.split("/").let {
            require(it.size == 2, {"Invalid repository path format: $repoPath"})
            it
        }
    }

    /**
     * Used for a 404 when the hook itself cannot be missing, so the message speaks only of admin
     * permission.
     */
    private fun throwNoAdminException(e: RequestException): Nothing = throw GitHubException(
        localizer.localizedMsg("GitHubRest.You_do_not_have_admin_permission_on_the_repository"),
        e
    )

    private fun throwNotFoundOrNoAdminException(e: RequestException): Nothing = throw GitHubException(
        localizer.localizedMsg("GitHubRest.do_not_admin_or_hook_not_found"),
        e
    )

    /**
     * Builds the webhook definition from the processor's current state. It is used by createHook,
     * and the same event list is sent again by updateWebhook.
     */
    private fun hook(): RepositoryHook {
        val key = processor.secret
        return ExtendedRepositoryHook().apply {
            name = HOOK_NAME
            isActive = processor.enabled
            // A missing hookId becomes 0, and a non-numeric one throws NumberFormatException.
            id = processor.hookId?.toLong() ?: 0
            // The receiver URL ends with the processor's xdId, and the secret makes GitHub sign
            // each delivery with it.
            config = mapOf(
                "url" to (landingUrl + "/api/vcsHooksReceiver/github/" + processor.xdId),
                "content_type" to "json",
                "insecure_ssl" to "0",
                "secret" to key
            )
            events = listOf("push", "pull_request")
        }
    }

    private fun getRepositoryService(token: String?): ExtendedRepositoryService {
        return ExtendedRepositoryService(getClient(token))
    }

    private fun getCommitService(token: String?): CommitService {
        return CommitService(getClient(token))
    }

    private fun getClient(oauthToken: String?): GitHubClient {
        return createClient(url)
            .apply { setOAuth2Token(oauthToken) }
    }

    private fun createClient(githubUrl: String): GitHubClient {
        try {
            val url = URL(githubUrl)
            val host = url.host
            // This check runs before any client exists, and its exception is not caught by the
            // MalformedURLException handler below.
            if (!outboundConnectionManager.isConnectionAllowed(host)) {
                throw ConnectionToRemoteHostNotAllowedException("Connection to $host is not allowed")
            }
            // The public site's API lives on api.github.com, so the entered host is replaced. This
            // client gets timeouts but not the processor's SSL key.
            return if (host == "github.com" || host == "gist.github.com") { // it is official github site
                //we need to set real API url in such case
                object : GitHubClient("api.github.com") {
                    override fun createConnection(url: String): HttpURLConnection {
                        val connection = super.createConnection(url)
                        setup(connection)
                        return connection
                    }
                }
            } else {
                GitHubCli(url)
            }
        } catch (ex: MalformedURLException) {
            // The original exception is not attached as the cause.
            throw RuntimeException("Invalid github url")
        }
    }

    /**
     * Probes the candidate base URL with GET "/". Any failure, including bad credentials or TLS
     * errors, yields false. A null token fails at `!!` before the try, so it is not turned into
     * false.
     */
    override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
        val client = createClient(url)
        client.setOAuth2Token(creds.token!!)
        return try {
            val request = GitHubRequest()
            request.setUri("/")
            client.get(request) != null
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * A 404 means the commit is absent and returns null silently. Other RequestExceptions are
     * logged, and plain IOExceptions return null without logging.
     */
    private fun doGetCommit(repo: XdGitHubChangesProcessor, sha: String): RepositoryCommit? = run {
        val commitService = getCommitService(repo.oauthToken)
        try {
            commitService.getCommit(IRepositoryIdProvider { repo.path }, sha)
        } catch (exception: IOException) {
            if (exception is RequestException) {
                if (exception.status != 404) {
                    repo.logException(exception, "Exception when getting a github commit $sha in ${repo.path}", false, false)
                }
            }
            null
        }
    }

    private fun setup(connection: HttpURLConnection) {
        // 10 s to connect, 100 s to read.
        connection.connectTimeout = 10000
        connection.readTimeout = 100000
    }

    /**
     * Returns the id GitHub assigned to the new hook as a string, which the caller can store as
     * hookId.
     */
    override fun createHook(): String {
        return executeCall(false) { service, repository ->
            val result = service.createHook(repository, hook())
            result.id.toString()
        }
    }

    /**
     * Uses the token from creds, not the processor's. Every IOException, including a 404, is
     * wrapped without the localized messages of executeCall. A missing hookId throws
     * NullPointerException.
     */
    override fun deleteHook(creds: CredentialsDTO) {
        processor.logInfo("Deleting a hook")
        val service = getRepositoryService(creds.token)
        try {
            val repository = service.getRepository(getOwner(processor), getName(processor))
            val hookId = processor.hookId!!
            service.deleteHook(repository, hookId.toLong())
        } catch (exception: IOException) {
            throw GitHubException(exception)
        }
    }

    /**
     * The 404 message says the hook may be gone because the hook id in the URL may no longer
     * exist. A missing hookId posts to id 0.
     */
    override fun updateWebhook(creds: CredentialsDTO) {
        executeCall<Unit>(true) { service, _ ->
            service.client.post<String>(
                "/repos/${processor.path}/hooks/${processor.hookId?.toLong() ?: 0}",
                GitHubUpdateHook(listOf("push", "pull_request")),
                null
            )
        }
    }

    /**
     * The returned Commit is the inner object from the wrapper, with the wrapper's sha written
     * into it.
     */
    override fun findCommit(hash: String): Commit? = doGetCommit(processor, hash)?.let {
        val comm = it.commit
        comm.sha = it.sha
        comm
    }

    /**
     * Pages are fetched while the caller iterates, after executeCall has returned, so failures
     * during paging are not mapped to GitHubException.
     */
    val openedPullRequests: PageIterator<PullRequest>
        get() = executeCall { _, repository ->
            val prService = PullRequestService(getClient(processor.oauthToken))
            prService.pagePullRequests(repository, "open")
        }

    val branches: List<String>
        get() = executeCall { _, repository ->
            val repositoryService = RepositoryService(getClient(processor.oauthToken))
            // The default branch always comes first, and duplicates of it are dropped. Default
            // "main" with branches [dev, main] gives [main, dev].
            val list = arrayListOf(repository.defaultBranch)
            list.addAll(repositoryService.getBranches(repository).mapNotNull { it.name.takeIf { it != repository.defaultBranch } })
            list
        }

    /**
     * Mutates each wrapped commit in place so its sha field is set.
     */
    private fun fix(commits: Collection<RepositoryCommit>) = commits.map {
        it.commit.sha = it.sha
        it.commit
    }

    /**
     * Feeds commits to action, either only those after importedBranch or the whole history of
     * branch. StopImportException thrown from action aborts everything; any other failure during
     * the comparison falls back to full paging.
     */
    fun commits(importedBranch: String?, branch: String, action: (List<Commit>) -> Unit) = executeCall { _, repository ->
        val service = CommitService(getClient(processor.oauthToken))
        var getAllCommits = true
        if (importedBranch != null) {
            try {
                val comparison = service.compare(repository, importedBranch, branch)
                val size = comparison.commits.size
                // With importedBranch = "a1b2" and 30 newer commits, action runs once with those
                // 30. At 250 or more, the full history is paged instead.
                if (size < 250) {
                    getAllCommits = false
                    action(fix(comparison.commits))
                }
            } catch (e: AbstractVcsDataImporter.StopImportException) {
                throw e
            } catch (e: Exception) {
                // On any other exception in this block the full history of branch is paged instead.
                processor.logException(
                    e,
                    "can't compare too branches: $importedBranch and $branch. Process then all commits instead",
                    true,
                    false
                )
            }
        }
        if (getAllCommits) {
            // Pages start at the branch head, with no path filter and 100 commits per page. Action
            // runs once per page.
            val iterator = service.pageCommits(repository, branch, null, 100)
            for (commits in iterator) {
                action(fix(commits))
            }
        }
    }

    /**
     * Listing hooks needs admin rights, so a 404 here reports missing admin permission.
     */
    override fun ping() {
        processor.logInfo("Listing available hooks")
        executeCall(false) { service, repository -> service.getHooks(repository) }
    }

    /**
     * Any failure, such as an unknown login, is logged as a warning and yields null.
     */
    fun getUser(login: String): User? {
        return try {
            UserService(getClient(processor.oauthToken)).getUser(login)
        } catch (e: Exception) {
            logger.warn(e) { "${processor.logPrefix} can't resolve user by $login" }
            null
        }
    }

    /**
     * Passes StopImportException through untouched. A 404 becomes a localized GitHubException,
     * chosen by maybeWebhookDeleted, and every other IOException is wrapped. RequestException is
     * caught before IOException because it is a subclass.
     */
    private fun <R> executeCall(
        maybeWebhookDeleted: Boolean = false,
        call: (RepositoryService, Repository) -> R
    ): R = try {
        val service = getRepositoryService(processor.oauthToken)
        val repository = service.getRepository(getOwner(processor), getName(processor))
        call(service, repository)
    } catch (e: AbstractVcsDataImporter.StopImportException) {
        throw e
    } catch (e: RequestException) {
        // There is no else branch, so statuses other than 404 fall through to the generic wrap
        // below.
        when (e.status) {
            404 ->
                if (maybeWebhookDeleted) {
                    throwNotFoundOrNoAdminException(e)
                } else {
                    throwNoAdminException(e)
                }
        }
        throw GitHubException(e)
    } catch (ex: IOException) {
        throw GitHubException(ex)
    }

    /**
     * Inner class so it can reach sslKey and setup. `path` holds the URL path, which is prefixed
     * to every request URI.
     */
    inner class GitHubCli(url: URL, val path: String = url.path) : GitHubClient(url.host, url.port, url.protocol) {
        init {
            // Replaces the library's default Gson with the one built below.
            gson = buildGson()
        }

        override fun createConnection(url: String): HttpURLConnection {
            val connection = super.createConnection(url)
            if (connection is HttpsURLConnection) {
                // A new SSL context is built from sslKey for every HTTPS connection.
                connection.sslSocketFactory = sslKey.createSSLContext().socketFactory
            }
            setup(connection)
            return connection
        }

        override fun configureUri(uri: String): String = if (path.isNotEmpty() && path != "/") {
            path + super.configureUri(uri)
        } else {
            super.configureUri(uri)
        }

        private fun buildGson(): Gson {
            val b = GsonBuilder()
            b.registerTypeAdapter(Date::class.java, DateFormatter())
            b.registerTypeAdapter(Event::class.java, EventFormatter())
            // Maps camelCase fields to snake_case, for example defaultBranch to default_branch.
            b.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            // Null fields are written as explicit JSON nulls rather than omitted.
            b.serializeNulls()
            b.setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes?): Boolean {
                    // Drops the `owner` field of any class named Repository from both
                    // serialization and deserialization.
                    return "owner" == f?.name && f?.declaringClass?.simpleName == "Repository"
                }

                override fun shouldSkipClass(clazz: Class<*>?) = false
            })
            return b.create()
        }

    }
}
