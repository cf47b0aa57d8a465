/*
 * Talks to the Bitbucket 2.0 REST API for one changes processor: it reads, creates, updates and
 * deletes the repository webhook, fetches single commits, and walks paged listings of commits,
 * pull requests and branches. Every request extends the single base target `wr` and carries a
 * Basic authorization header, built from either the processor's stored login and password or the
 * credentials passed in. The paged loaders read processor fields inside `transactional`, then run
 * the HTTP call outside it. They hand each page to a callback until the page has no `next` link or
 * the application is shutting down. `getCommitsRange` walks a branch from newest to oldest and
 * collects the commits between a given last commit and a previously recorded state, loading at
 * most about 2000.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget
import javax.ws.rs.core.Form
import javax.ws.rs.core.GenericType
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.impl.JerseyClientExceptionWrapper
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.buildWebTarget
import jetbrains.youtrack.integration.vcs.impl.findCommit
import jetbrains.youtrack.integration.vcs.impl.getStandardHeaders
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import org.apache.commons.codec.binary.Base64
import org.apache.http.client.utils.URLEncodedUtils

class BitBucketRest(processor: XdBitBucketChangesProcessor) : VcsRestClient<XdBitBucketChangesProcessor, BitBucket20Commit>(processor) {

    companion object {
        /**
         * Cap used by getCommitsRange. It is checked only between pages, and a whole page is
         * always added, so the result can go somewhat past this number.
         */
        const val MAX_TRUNCATED_COMMITS_TO_LOAD = 2000

        /**
         * createHook and updateWebhook both register these events together with REPO_EVENTS.
         */
        val PULL_REQUEST_EVENTS = listOf("pullrequest:fulfilled", "pullrequest:unapproved", "pullrequest:approved",
                "pullrequest:created", "pullrequest:rejected", "pullrequest:updated")

        val REPO_EVENTS = listOf("repo:push")

        fun switchHostToApi(url: String) =
                if (url.startsWith("https://bitbucket.org", true)) "https://api.bitbucket.org" else url
    }

    /**
     * LazyThreadSafetyMode.NONE means no locking. The `wr` initializer below reads this value, so
     * it is already computed while the object is being constructed.
     */
    override val url: String by lazy(LazyThreadSafetyMode.NONE) { bitBucketUrl(processor) }
    /**
     * Base target that every request extends with path(). It is built once from the resolved API
     * URL and the SSL key.
     */
    private var wr: WebTarget = buildWebTarget(url, sslKey)

    /**
     * A null login or password is sent as an empty string.
     */
    private fun WebTarget.addHeaders(creds: CredentialsDTO): Invocation.Builder =
            addHeaders(creds.login.orEmpty(), creds.password.orEmpty())

    /**
     * Encodes "login:password" as UTF-8 bytes in Base64, so login "a" and password "b" give "Basic
     * YTpi".
     */
    private fun WebTarget.addHeaders(login: String, password: String): Invocation.Builder =
            getStandardHeaders().header("Authorization", "Basic " + Base64.encodeBase64String("$login:$password".toByteArray(Charsets.UTF_8)))

    /**
     * Checks connectivity by reading the configured hook. When no hook id is stored, no request is
     * made.
     */
    override fun ping() {
        getHook()
    }

    /**
     * Returns null without any request when hookId is null. Otherwise it reads the hook with the
     * processor's stored credentials, and the id is URL-encoded before it goes into the path.
     */
    private fun getHook(): BitBucket20Hook? =
            processor.hookId.takeIf { it != null }?.let { hookId ->
                val target = wr.path("2.0/repositories/${processor.path}/hooks/${getEncodedHookId(processor)}")
                val builder = target.addHeaders(processor.login, processor.password)
                builder.executeGet(BitBucket20Hook::class.java)
            }

    /**
     * Throws IllegalArgumentException when the processor has no repository path.
     */
    override fun findCommit(hash: String): BitBucket20Commit? =
            getCommit(processor.login, processor.password, processor.path ?: throw IllegalArgumentException("No project id is available, nowhere to add"), hash)

    /**
     * Authenticates with the credentials passed in, not with those stored on the processor.
     */
    override fun deleteHook(creds: CredentialsDTO) {
        val target = wr.path("2.0/repositories/${processor.path}/hooks/${getEncodedHookId(processor)}")
        val builder = target.addHeaders(creds)
        builder.executeDelete()
    }

    /**
     * Turns a wrapped 403 (ForbiddenException) into a BadRequestException that carries a localized
     * message about app password permissions. Other wrapped errors are rethrown as they are, and
     * other exception types pass straight through.
     */
    private fun <T> catchAppPasswordPermissionProblem(block: () -> T): T {
        try {
            return block()
        } catch (e: JerseyClientExceptionWrapper) {
            val cause = e.cause
            if (cause is ForbiddenException) {
                throw BadRequestException(Localization.appPasswordHasNotPermissionToSupportPullRequests())
            }
            throw e
        }
    }

    /**
     * The hook points at this server's receiver endpoint and ends with the processor's xdId, which
     * is how incoming events find their processor. The returned uuid is what later hook calls use;
     * `!!` throws if the response has none.
     */
    override fun createHook(): String {
        val fullPath = "2.0/repositories/${processor.path}/hooks"
        val request = BitBucket20Hook().also {
            it.url = landingUrl + "/api/vcsHooksReceiver/bitbucket20/" + processor.xdId
            it.active = true
            it.events = PULL_REQUEST_EVENTS + REPO_EVENTS
            it.description = Localization.bitbucketHookDescription(processor.project.name)
        }
        val hook = catchAppPasswordPermissionProblem {
            val target = wr.path(fullPath)
            val builder = target.addHeaders(processor.credentials)
            builder.executePost(Entity.json(request), BitBucket20Hook::class.java)
        }
        return hook.uuid!!
    }

    override fun updateWebhook(creds: CredentialsDTO) {
        val path = "2.0/repositories/${processor.path}/hooks/${getEncodedHookId(processor)}"
        // The existing hook is read with the stored credentials and written back with the passed
        // ones. Only the events list is replaced, so the hook's other settings are sent back
        // unchanged.
        val oldHook = getHook() ?: throw RuntimeException("No configured web hook found")
        oldHook.events = PULL_REQUEST_EVENTS + REPO_EVENTS
        catchAppPasswordPermissionProblem {
            wr.path(path).addHeaders(creds).executePut(Entity.json(oldHook), BitBucket20Hook::class.java)
        }
    }

    private fun getEncodedHookId(changesProcessor: XdBitBucketChangesProcessor) =
            URLEncoder.encode(changesProcessor.hookId, StandardCharsets.UTF_8.name())

    private fun getCommit(login: String, password: String, path: String, hash: String): BitBucket20Commit? =
            findCommit(path, hash) {
                val target = wr.path("2.0/repositories/$path/commit/${hash}")
                val builder = target.addHeaders(login, password)
                builder.executeGet(BitBucket20Commit::class.java)
            }

    /**
     * Falls back to the uuid itself when the nickname is null or when the request throws anything.
     */
    fun getUserNickname(uuid: String) =
            try {
                wr.path("2.0/users/$uuid").addHeaders(processor.credentials).executeGet(BitBucket20User::class.java).nickname
                        ?: uuid
            } catch (t: Throwable) {
                uuid
            }

    override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?) =
            // every URL is accepted as a base URL
            true

    /**
     * With exclusions, each page is requested by POST, with one form "exclude" parameter per
     * branch. The first request has no page parameter, and each later one sends the incremented
     * counter.
     */
    fun commits(branch: String? = null, excludeBranches: List<String> = emptyList(), action: (BitBucket20Page<BitBucket20Commit>) -> Unit) {
        val pageGeneric = object : GenericType<BitBucket20Page<BitBucket20Commit>>() {}
        val path = if (branch != null) "commits/$branch" else "commits"
        if (excludeBranches.isNotEmpty()) {
            var pageNumber = 0
            val form = Form().also { form -> excludeBranches.forEach { form.param("exclude", it) } }
            do {
                // Only the target building, which reads processor fields, runs inside
                // transactional. The HTTP call runs after the block returns.
                val builder = transactional {
                    val target = wr.path("2.0/repositories/${processor.path}/$path")
                            .let { if (pageNumber != 0) it.queryParam("page", pageNumber) else it }
                    ++pageNumber
                    target.addHeaders(processor.credentials)
                }
                val page = builder.executePost(Entity.form(form), pageGeneric)
                action(page)
            } while (page.next != null && !applicationStateHolder.isShuttingDown())
        } else {
            load(path, pageGeneric, action)
        }
    }

    /**
     * Repeating the "state" parameter asks for pull requests in all four states, not only the
     * default set.
     */
    fun pullRequests(action: (BitBucket20Page<Bitbucket20PullRequest>) -> Unit) {
        val pageGeneric = object : GenericType<BitBucket20Page<Bitbucket20PullRequest>>() {}
        load("pullrequests", pageGeneric, action) { it.queryParam("state", "OPEN", "MERGED", "DECLINED", "SUPERSEDED") }
    }

    /**
     * Generic paging loop. `tweak` adds extra query parameters after the page parameter, and the
     * first request goes out without a page parameter.
     */
    private fun <T> load(path: String, generic: GenericType<BitBucket20Page<T>>,
                         action: (BitBucket20Page<T>) -> Unit,
                         tweak: (WebTarget) -> WebTarget = { it }
    ) {
        var pageNumber = 0
        do {
            val builder = transactional {
                val target = wr.path("2.0/repositories/${processor.path}/$path")
                        .let { if (pageNumber != 0) it.queryParam("page", pageNumber) else it }
                        .let(tweak)
                val ret = target.addHeaders(processor.credentials)
                ++pageNumber
                ret
            }
            val page = builder.executeGet(generic)
            action(page)
        } while (page.next != null && !applicationStateHolder.isShuttingDown())
    }

    /**
     * Collects names from every branch page, skips null names and removes duplicates.
     */
    fun loadAllBranches(): Collection<String> {
        val branches = ArrayList<String>()
        val pageGeneric = object : GenericType<BitBucket20Page<BitBucket20Branch>>() {}
        load("refs/branches", pageGeneric, { page -> page.values.orEmpty().mapNotNullTo(branches) { it.name } })
        return branches.distinct()
    }

    /**
     * Uses the credentials and path of `changesProcessor`, not of this client's processor. The
     * result is ordered newest first, starts at `lastCommit`, and excludes the stop commit.
     */
    fun getCommitsRange(changesProcessor: XdBitBucketChangesProcessor, prevState: BitBucket20ReferenceState?, lastCommit: BitBucket20Commit, branch: String): Collection<BitBucket20Commit> {
        val commits = ArrayList<BitBucket20Commit>()
        val pageGeneric = object : GenericType<BitBucket20Page<BitBucket20Commit>>() {}

        var foundStart = false
        var foundStop = false
        val prevCommit = prevState?.target
        // With no previous state there is no stop condition, so collection ends only at the last
        // page or the cap.
        val prevStateDate = if (prevCommit != null) prevCommit.date.toBitbucketDateTime() else null
        val lastTruncatedCommitDate = lastCommit.date.toBitbucketDateTime()

        logger.trace { "Last truncated commit: $lastCommit" }
        logger.trace { "Previous state: $prevState" }
        // collects commits from the last commit back to the previously known state
        val loadCommitsFromPage = { page: BitBucket20Page<BitBucket20Commit> ->
            for (commit in page.values.orEmpty()) {
                // Newer commits are skipped until the start is found. The start is the commit with
                // lastCommit's hash, or the first one dated no later than it: with lastCommit at
                // 10:00, a 10:05 commit is skipped and a 09:59 commit starts collection.
                if (!foundStart) {
                    if (commit.hash != lastCommit.hash && commit.date.toBitbucketDateTime() > lastTruncatedCommitDate) continue
                    foundStart = true
                }
                // `&&` binds tighter than `||`. Collection stops at the previous state's hash, or
                // at any commit strictly older than that state's date.
                if (prevCommit != null && commit.hash == prevCommit.hash ||
                        prevStateDate != null && commit.date.toBitbucketDateTime() < prevStateDate) {
                    foundStop = true
                    break
                }
                commits.add(commit)
            }
        }
        // The first page comes from the branch path without a page parameter. Later pages follow
        // the server's `next` link instead of a counter.
        val firstPageBuilder = transactional {
            val target = wr.path("2.0/repositories/${changesProcessor.path}/commits/$branch")
            target.addHeaders(changesProcessor.login, changesProcessor.password)
        }
        var page = firstPageBuilder.executeGet(pageGeneric)
        logger.info("Loading first commits page")
        loadCommitsFromPage(page)
        // Used only in log messages, so the second page is logged as 2.
        var pageNumber = 1
        while (page.next != null && !foundStop && commits.size < MAX_TRUNCATED_COMMITS_TO_LOAD) {
            logger.info("Loading next commits page ${++pageNumber}")
            // The `next` value is a full URL. Only its path and query are reapplied to `wr`, which
            // keeps this client's SSL setup and headers.
            val uri = URI(page.next!!)
            var target = wr.path(uri.path)
            // Query parameters are decoded and added back one by one, so queryParam re-encodes
            // each of them once.
            URLEncodedUtils.parse(uri, Charsets.UTF_8).forEach { target = target.queryParam(it.name, it.value) }
            val builder = transactional { target.addHeaders(changesProcessor.login, changesProcessor.password) }
            page = builder.executeGet(pageGeneric)
            loadCommitsFromPage(page)
        }
        // Reaching the cap before the stop point means the returned range is partial; this is only
        // logged.
        if (!foundStop && commits.size >= MAX_TRUNCATED_COMMITS_TO_LOAD) {
            logger.info("Truncated commits size exceeded max allowed number of 2000")
        }
        return commits
    }
}

/**
 * The API base of the processor's server: the public site is served by its API host, any other
 * URL is used as it is.
 */
fun bitBucketUrl(processor: XdBitBucketChangesProcessor): String = BitBucketRest.switchHostToApi(processor.server.url)

/**
 * Parses an ISO-8601 date with an offset, e.g. "2019-03-12T10:41:12+00:00" or
 * "2019-03-12T10:41:12.345678+00:00", into epoch milliseconds.
 */
fun String.toBitbucketDateTime(): Long = OffsetDateTime.parse(this).toInstant().toEpochMilli()
