// Replaces a Gogs server and a Gitea server (REST API v1 under /api/v1, "Authorization: token <token>"):
// the calls the module's Gogs and Gitea REST clients make, answered from the shared in-memory state,
// and the push and pull request webhooks such a server delivers to the hooks created on it.
package jetbrains.youtrack.replacement

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Gogs; Gitea speaks the same API where they agree and adds its own calls (see [GiteaReplacement]). */
open class GogsReplacement(kind: String = "gogs") : HostingServer(kind) {
    /** The hook types the server knows; creating a hook of another type is refused with 422. */
    val hookTypes = mutableSetOf("gogs", "slack", "discord")
    protected val api = "/api/v1"
    private val dates = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC)
    protected fun date(millis: Long): String = dates.format(Instant.ofEpochMilli(millis))

    override fun authenticate(call: Call) = call.header("Authorization")?.removePrefix("token ")?.let { state.tokens[it] }

    protected fun repo(call: Call) = state.findRepository("${call["owner"]}/${call["repo"]}") ?: throw HttpError(404, "Not Found")
    private fun hook(call: Call) = repo(call).hooks.firstOrNull { it.id.toString() == call["id"] } ?: throw HttpError(404, "Not Found")

    protected fun user(user: User) = mapOf("id" to user.id, "login" to user.login, "username" to user.login, "full_name" to user.name, "email" to (user.email ?: ""))
    protected fun repoJson(repo: Repository) = mapOf("id" to repo.id, "name" to repo.name, "full_name" to repo.fullName,
        "owner" to user(state.user(repo.owner)))
    private fun hookJson(hook: Hook) = mapOf("id" to hook.id, "type" to hook.body?.get("type")?.asText(), "events" to hook.events,
        "active" to hook.active, "config" to mapOf("url" to hook.url, "content_type" to "json"))
    private fun person(commit: Commit) = mapOf("name" to commit.author.name, "email" to commit.author.email, "date" to date(commit.date))
    protected fun commitJson(commit: Commit) = mapOf("sha" to commit.sha, "created" to date(commit.date),
        "commit" to mapOf("message" to commit.message, "author" to person(commit), "committer" to person(commit)))
    protected fun pullJson(repo: Repository, pr: PullRequest) = mapOf("id" to pr.id, "number" to pr.number, "title" to pr.title,
        "body" to pr.description, "state" to if (pr.state == "open") "open" else "closed", "merged" to (pr.state == "merged"),
        "user" to user(pr.author), "base_branch" to pr.target, "head_branch" to pr.source, "base_repo" to repoJson(repo),
        "head_repo" to repoJson(repo), "base" to mapOf("ref" to pr.target), "head" to mapOf("ref" to pr.source), "created_at" to date(pr.created))

    init {
        route("GET", "$api/repos/{owner}/{repo}/hooks") { call -> Reply(200, repo(call).hooks.map { hookJson(it) }) }
        route("POST", "$api/repos/{owner}/{repo}/hooks") { call ->
            val json = call.json
            if (json["type"]?.asText() !in hookTypes) throw HttpError(422, "Invalid hook type")
            val config = json["config"]?.takeIf { it.has("url") } ?: throw HttpError(422, "Missing config.url")
            val hook = Hook(state.nextId(), config["url"].asText(), json["events"].map { it.asText() }, config["secret"]?.asText(),
                json["active"]?.asBoolean() ?: false, json)
            repo(call).hooks.add(hook)
            Reply(201, hookJson(hook))
        }
        route("PATCH", "$api/repos/{owner}/{repo}/hooks/{id}") { call ->
            val json = call.json
            val hook = hook(call).apply {
                json["events"]?.let { events = it.map { e -> e.asText() } }
                json["active"]?.let { active = it.asBoolean() }
                json["config"]?.takeIf { it.isObject }?.let { config -> url = config["url"]?.asText() ?: url; secret = config["secret"]?.asText() ?: secret }
            }
            Reply(200, hookJson(hook))
        }
        route("DELETE", "$api/repos/{owner}/{repo}/hooks/{id}") { call -> repo(call).hooks.remove(hook(call)); Reply(204) }
        route("GET", "$api/repos/{owner}/{repo}/${if (kind == "gitea") "git/commits" else "commits"}/{sha}") { call ->
            Reply(200, commitJson(repo(call).commits[call["sha"]] ?: throw HttpError(404, "Not Found")))
        }
        route("GET", "$api/repos/search") { call ->
            Reply(200, mapOf("ok" to true, "data" to state.repositories.take(call["limit"]?.toInt() ?: 10).map { repoJson(it) }))
        }
    }

    /** Delivers an event to every active hook of [repo] subscribed to it; gives the receivers' statuses. */
    fun deliver(repo: Repository, event: String, payload: Map<String, Any?>): List<Int> = repo.hooks.filter { it.active && event in it.events }.map { hook ->
        val (headers, extra) = signature(hook)
        val body = json.writeValueAsString(payload + extra)
        val request = HttpRequest.newBuilder(URI(hook.url)).POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json").header("X-${kind.replaceFirstChar { it.uppercase() }}-Event", event)
        headers.forEach { name -> request.header(name, hmac(hook.secret ?: "", body)) }
        HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    /** The signature headers a delivery carries, and what it adds to the body. */
    protected open fun signature(hook: Hook): Pair<List<String>, Map<String, Any?>> = listOf("X-Gogs-Signature") to emptyMap()

    private fun hmac(secret: String, body: String) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }.doFinal(body.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A push of [commits] (oldest first) to [branch], as the server delivers it. */
    fun push(repo: Repository, branch: String, commits: List<Commit>) = deliver(repo, "push", mapOf("ref" to "refs/heads/$branch",
        "before" to (commits.first().parents.firstOrNull() ?: ""), "after" to commits.last().sha,
        "commits" to commits.map { c ->
            val person = mapOf("name" to c.author.name, "email" to c.author.email, "username" to c.author.login)
            mapOf("id" to c.sha, "message" to c.message, "url" to "$url/${repo.fullName}/commit/${c.sha}", "author" to person, "committer" to person,
                "timestamp" to date(c.date), "added" to emptyList<String>(), "removed" to emptyList<String>(), "modified" to listOf("README.md"))
        },
        "repository" to repoJson(repo), "pusher" to user(commits.last().author), "sender" to user(commits.last().author)))

    /** A pull request event ([action]: opened, closed, ...) sent by [sender]. */
    fun pullRequest(repo: Repository, pr: PullRequest, action: String, sender: User = pr.author) = deliver(repo, "pull_request",
        mapOf("action" to action, "number" to pr.number, "pull_request" to pullJson(repo, pr), "repository" to repoJson(repo), "sender" to user(sender)))
}

/** Gitea: also its version, branches, open pull requests and a branch's commits, paged by page and limit. */
class GiteaReplacement : GogsReplacement("gitea") {
    /** Whether deliveries are signed; unsigned ones carry the secret in the body, as old Gitea versions did. */
    var signed = true

    private fun <T> page(call: Call, items: List<T>): Reply {
        val limit = call["limit"]?.toInt() ?: 30
        return Reply(200, items.drop(((call["page"]?.toInt() ?: 1) - 1) * limit).take(limit))
    }

    init {
        hookTypes.add("gitea")
        route("GET", "$api/version") { Reply(200, mapOf("version" to "1.21.0")) }
        route("GET", "$api/repos/{owner}/{repo}/branches") { call ->
            val repo = repo(call)
            Reply(200, repo.branches.map { (name, sha) -> mapOf("name" to name, "commit" to mapOf("id" to sha, "message" to repo.commits[sha]?.message)) })
        }
        route("GET", "$api/repos/{owner}/{repo}/pulls") { call ->
            val repo = repo(call)
            val state = call["state"] ?: "open"
            page(call, repo.pullRequests.filter { state == "all" || (it.state == "open") == (state == "open") }.map { pullJson(repo, it) })
        }
        route("GET", "$api/repos/{owner}/{repo}/commits") { call ->
            val repo = repo(call)
            val ref = call["sha"] ?: repo.defaultBranch
            if (repo.branches[ref] == null && repo.commits[ref] == null) throw HttpError(404, "sha not found")
            page(call, repo.log(ref).map { commitJson(it) })
        }
    }

    override fun signature(hook: Hook) =
        if (signed) listOf("X-Gitea-Signature", "X-Gogs-Signature") to emptyMap() else emptyList<String>() to mapOf("secret" to hook.secret)
}
