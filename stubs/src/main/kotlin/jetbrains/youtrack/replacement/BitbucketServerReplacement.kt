// Replaces Bitbucket Server (Data Center): the REST 1.0 calls of the module's BitbucketStandaloneRest
// (repository webhooks, commits, repositories of a project or user, application properties) with bearer
// tokens, and the webhooks it sends, signed in X-Hub-Signature with HMAC-SHA256 of the body.
package jetbrains.youtrack.replacement

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A repository of project KEY is held as "KEY/slug", a personal repository of user name as "~name/slug",
 * which is also its project key in payloads.
 */
class BitbucketServerReplacement : HostingServer("bitbucketServer") {
    var pageLength = 25
    private val client = HttpClient.newHttpClient()

    override fun authenticate(call: Call) = state.tokens[call.header("Authorization")?.removePrefix("Bearer ")]

    init {
        route("GET", "/rest/api/1.0/application-properties") {
            // The same version and build are always reported here, whatever is asked. A real
            // server reports its own.
            Reply(200, mapOf("version" to "8.9.0", "buildNumber" to "8009000", "buildDate" to "1690000000000", "displayName" to "Bitbucket"))
        }
        api("GET", "/rest/api/1.0/{type}/{owner}/repos") { call ->
            val key = ownerKey(call)
            val repositories = state.repositories.filter { it.owner.equals(key, true) }
            // A project or user with no repositories answers 404 here. Bitbucket Server returns an
            // empty page for an existing one.
            if (repositories.isEmpty()) throw HttpError(404, "${if (key.startsWith("~")) "User" else "Project"} ${call["owner"]} does not exist.")
            page(call, repositories.map { repositoryJson(it) })
        }
        api("POST", "$REPO/webhooks") { call ->
            Reply(201, hookJson(Hook(state.nextId(), "", emptyList(), null, body = call.json).also { update(it, call); repository(call).hooks.add(it) }))
        }
        api("GET", "$REPO/webhooks/{id}") { call -> Reply(200, hookJson(hook(call))) }
        api("PUT", "$REPO/webhooks/{id}") { call -> Reply(200, hookJson(hook(call).also { update(it, call) })) }
        api("DELETE", "$REPO/webhooks/{id}") { call -> repository(call).hooks.remove(hook(call)); Reply(204) }
        api("GET", "$REPO/commits/{hash}") { call -> Reply(200, commitJson(commit(call, call["hash"]!!))) }
        api("GET", "$REPO/commits") { call ->
            val repository = repository(call)
            val until = commit(call, call["until"] ?: repository.defaultBranch).sha
            val since = call["since"]?.let { commit(call, it).sha }
            page(call, (if (since == null) repository.log(until) else repository.range(since, until)).map { commitJson(it) })
        }
    }

    /** A route answering errors as the server does: `{errors:[{context, message}]}`. */
    private fun api(method: String, pattern: String, handler: (Call) -> Reply) = route(method, pattern) { call ->
        try {
            handler(call)
        } catch (e: HttpError) {
            Reply(e.status, mapOf("errors" to listOf(mapOf("context" to null, "message" to e.message))))
        }
    }

    private fun ownerKey(call: Call) = if (call["type"] == "users") "~${call["owner"]}" else call["owner"]!!

    private fun repository(call: Call) = state.findRepository("${ownerKey(call)}/${call["slug"]}")
        ?: throw HttpError(404, "Repository ${call["owner"]}/${call["slug"]} does not exist.")

    private fun hook(call: Call) = repository(call).hooks.firstOrNull { it.id.toString() == call["id"] }
        ?: throw HttpError(404, "Webhook ${call["id"]} does not exist.")

    private fun commit(call: Call, ref: String) = repository(call).let { it.commits[it.branches[ref.removePrefix("refs/heads/")] ?: ref] }
        ?: throw HttpError(404, "Commit '$ref' does not exist in repository '${call["slug"]}'.")

    private fun update(hook: Hook, call: Call) = call.json.let { body ->
        body["url"]?.let { hook.url = it.asText() }
        body["events"]?.let { events -> hook.events = events.map { it.asText() } }
        body["active"]?.let { hook.active = it.asBoolean() }
        body["configuration"]?.get("secret")?.let { hook.secret = it.asText() }
    }

    /** One page from `start` (0 first), `limit` long, with `nextPageStart` when more follow. */
    private fun page(call: Call, items: List<Any>): Reply {
        val start = call["start"]?.toInt() ?: 0
        val limit = call["limit"]?.toInt() ?: pageLength
        val values = items.drop(start).take(limit)
        val last = start + limit >= items.size
        return Reply(200, mapOf("size" to values.size, "limit" to limit, "start" to start, "isLastPage" to last, "values" to values)
            + if (last) emptyMap() else mapOf("nextPageStart" to start + limit))
    }

    fun userJson(user: User) = mapOf("name" to user.login, "emailAddress" to user.email, "displayName" to user.name, "id" to user.id, "slug" to user.login)

    fun repositoryJson(repository: Repository) = mapOf("id" to repository.id, "slug" to repository.name, "name" to repository.name,
        "project" to mapOf("key" to repository.owner, "name" to repository.owner))

    fun hookJson(hook: Hook) = mapOf("id" to hook.id, "name" to hook.body?.get("name")?.asText(), "url" to hook.url, "events" to hook.events,
        "active" to hook.active, "configuration" to mapOf("secret" to hook.secret))

    /**
     * The committer is always the author here, since a commit holds only one person.
     */
    fun commitJson(commit: Commit) = mapOf("id" to commit.sha, "displayId" to commit.sha.take(11), "message" to commit.message,
        "author" to userJson(commit.author), "authorTimestamp" to commit.date, "committer" to userJson(commit.author),
        "committerTimestamp" to commit.date, "parents" to commit.parents.map { mapOf("id" to it, "displayId" to it.take(11)) })

    private fun refJson(repository: Repository, branch: String) = mapOf("id" to "refs/heads/$branch", "displayId" to branch,
        "latestCommit" to repository.branches[branch], "repository" to repositoryJson(repository))

    /**
     * version is always 0 and updatedDate is the time of the call here. Bitbucket Server gives the
     * revision count and the time of the last change.
     */
    fun pullRequestJson(repository: Repository, pr: PullRequest) = mapOf("id" to pr.number, "version" to 0, "title" to pr.title,
        "description" to pr.description, "state" to pr.state.uppercase(), "open" to (pr.state == "open"), "closed" to (pr.state != "open"),
        "createdDate" to pr.created, "updatedDate" to System.currentTimeMillis(),
        "fromRef" to refJson(repository, pr.source), "toRef" to refJson(repository, pr.target),
        "author" to mapOf("user" to userJson(pr.author), "role" to "AUTHOR", "approved" to false, "status" to "UNAPPROVED"))

    /** Adds commits on [branch] as [author] pushing them, and delivers repo:refs_changed; the hooks' answers' statuses. */
    fun push(repository: Repository, branch: String, author: User, vararg messages: String): List<Int> {
        val from = synchronized(state) { repository.branches[branch].also { messages.forEach { m -> repository.commit(branch, m, author) } } }
        val change = mapOf("ref" to mapOf("id" to "refs/heads/$branch", "displayId" to branch, "type" to "BRANCH"), "refId" to "refs/heads/$branch",
            "fromHash" to (from ?: "0".repeat(40)), "toHash" to repository.branches[branch], "type" to if (from == null) "ADD" else "UPDATE")
        return deliver(repository, "repo:refs_changed", author, mapOf("repository" to repositoryJson(repository), "changes" to listOf(change)))
    }

    /** Delivers a pull request event (pr:opened, pr:merged, pr:declined, pr:deleted...) caused by [actor]. */
    fun pullRequestEvent(repository: Repository, pr: PullRequest, eventKey: String, actor: User) =
        deliver(repository, eventKey, actor, mapOf("pullRequest" to pullRequestJson(repository, pr)))

    private fun deliver(repository: Repository, eventKey: String, actor: User, fields: Map<String, Any?>): List<Int> {
        val body = json.writeValueAsString(mapOf("eventKey" to eventKey, "date" to OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")),
            "actor" to userJson(actor)) + fields)
        return repository.hooks.filter { it.active && eventKey in it.events }.map { hook ->
            val request = HttpRequest.newBuilder(URI(hook.url)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json; charset=UTF-8").header("X-Event-Key", eventKey)
            hook.secret?.let { request.header("X-Hub-Signature", "sha256=" + hmacSha256(it, body)) }
            client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
        }
    }

    companion object {
        private const val REPO = "/rest/api/1.0/{type}/{owner}/repos/{slug}"

        fun hmacSha256(secret: String, body: String): String = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            doFinal(body.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
