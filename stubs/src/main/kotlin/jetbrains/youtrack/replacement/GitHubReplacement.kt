// Replaces a self-hosted GitHub server (REST v3 under /api/v3, as the egit client calls it): the
// repository, branch, commit, compare, pull request, user and hook calls GitHubRest makes, and the
// push, pull_request and ping deliveries GitHub signs with each hook's secret.
package jetbrains.youtrack.replacement

import org.apache.commons.codec.digest.HmacAlgorithms
import org.apache.commons.codec.digest.HmacUtils
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class GitHubReplacement : HostingServer("github") {
    private val api = "/api/v3"

    init {
        route("GET", "$api/") { Reply(200, mapOf("current_user_url" to "$url$api/user")) }
        route("GET", "$api/users/{login}") { call ->
            state.users.firstOrNull { it.login == call["login"] }?.let { Reply(200, user(it, true)) } ?: notFound()
        }
        route("GET", "$api/repos/{owner}/{repo}") { call -> Reply(200, repository(repo(call))) }
        route("GET", "$api/repos/{owner}/{repo}/branches") { call ->
            page(call, repo(call).branches.map { (name, sha) -> mapOf("name" to name, "commit" to mapOf("sha" to sha)) })
        }
        route("GET", "$api/repos/{owner}/{repo}/commits") { call ->
            val repo = repo(call)
            page(call, repo.log(call["sha"] ?: repo.defaultBranch).map { commit(it) })
        }
        route("GET", "$api/repos/{owner}/{repo}/commits/{sha}") { call ->
            repo(call).commits[call["sha"]]?.let { Reply(200, commit(it)) } ?: throw HttpError(404, "No commit found for SHA: ${call["sha"]}")
        }
        route("GET", "$api/repos/{owner}/{repo}/compare/{range}") { call ->
            val repo = repo(call)
            val (base, head) = call["range"]!!.split("...", limit = 2).also { if (it.size < 2) notFound() }
            if (repo.branches[base] == null && repo.commits[base] == null || repo.branches[head] == null && repo.commits[head] == null) notFound()
            val commits = repo.range(base, head).reversed()
            // status is always "ahead" here. GitHub also answers "behind", "diverged" or
            // "identical", depending on the two refs.
            Reply(200, mapOf("status" to "ahead", "ahead_by" to commits.size, "behind_by" to repo.range(head, base).size,
                "total_commits" to commits.size, "commits" to commits.map { commit(it) }))
        }
        // The state parameter is compared exactly as given, so "all", which GitHub accepts, lists
        // nothing here.
        route("GET", "$api/repos/{owner}/{repo}/pulls") { call ->
            page(call, repo(call).pullRequests.filter { gitHubState(it) == (call["state"] ?: "open") }.map { pullRequest(it) })
        }
        route("GET", "$api/repos/{owner}/{repo}/hooks") { call -> page(call, admin(call).hooks.map { hook(it) }) }
        route("POST", "$api/repos/{owner}/{repo}/hooks") { call ->
            val repo = admin(call)
            val body = call.json
            val config = body["config"] ?: throw HttpError(422, "Validation Failed")
            val hook = Hook(state.nextId(), config["url"]?.asText() ?: throw HttpError(422, "Validation Failed"),
                body["events"]?.map { it.asText() } ?: listOf("push"), config["secret"]?.takeIf { !it.isNull }?.asText(),
                body["active"]?.asBoolean() ?: true, body)
            // No ping is delivered when a hook is created here, unlike GitHub, which pings each
            // new hook.
            repo.hooks.add(hook)
            Reply(201, hook(hook))
        }
        // GitHub takes PATCH too; the module's client sends POST
        route("POST", "$api/repos/{owner}/{repo}/hooks/{id}") { call ->
            val hook = hook(call)
            // Only events is updated here. GitHub's edit also changes the config (url, secret) and
            // active, which this route ignores.
            call.json["events"]?.let { events -> hook.events = events.map { it.asText() } }
            Reply(200, hook(hook))
        }
        route("DELETE", "$api/repos/{owner}/{repo}/hooks/{id}") { call -> admin(call).hooks.remove(hook(call)); Reply(204) }
    }

    override fun authenticate(call: Call): User? =
        call.header("Authorization")?.removePrefix("token ")?.removePrefix("Bearer ")?.let { state.tokens[it] }

    private fun notFound(): Nothing = throw HttpError(404, "Not Found")

    private fun repo(call: Call) = state.findRepository("${call["owner"]}/${call["repo"]}") ?: notFound()

    /** Hooks are for the repository's owner only; GitHub answers 404 to others. */
    private fun admin(call: Call) = repo(call).also { if (authenticate(call)?.login != it.owner) notFound() }

    private fun hook(call: Call) = admin(call).hooks.firstOrNull { it.id.toString() == call["id"] } ?: notFound()

    /** One page of [items] (page, per_page), with the Link header egit follows to the next one. */
    private fun page(call: Call, items: List<Any>): Reply {
        // per_page is not capped here, while GitHub allows at most 100.
        val size = call["per_page"]?.toIntOrNull() ?: 30
        val page = call["page"]?.toIntOrNull() ?: 1
        val next = (call.query + ("page" to "${page + 1}")).entries.joinToString("&") { "${it.key}=" + URLEncoder.encode(it.value, "UTF-8") }
        val headers = if (page * size < items.size) mapOf("Link" to "<$url${call.path}?$next>; rel=\"next\"") else emptyMap()
        return Reply(200, items.drop((page - 1) * size).take(size), headers)
    }

    private fun date(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    /** GitHub shows an email only on the user's own page, and only a public one. */
    private fun user(user: User, withEmail: Boolean = false) =
        mapOf("login" to user.login, "id" to user.id, "name" to user.name) + (if (withEmail) mapOf("email" to user.email) else emptyMap())

    private fun repository(repo: Repository) = mapOf("id" to repo.id, "name" to repo.name, "full_name" to repo.fullName,
        "owner" to mapOf("login" to repo.owner), "default_branch" to repo.defaultBranch, "html_url" to "$url/${repo.fullName}")

    private fun commit(commit: Commit) = mapOf("sha" to commit.sha, "author" to user(commit.author),
        "commit" to mapOf("message" to commit.message, "author" to person(commit), "committer" to person(commit)),
        "parents" to commit.parents.map { mapOf("sha" to it) })

    private fun person(commit: Commit) = mapOf("name" to commit.author.name, "email" to commit.author.email, "date" to date(commit.date))

    /** The shared model's states "merged" and "declined" are GitHub's closed, merged or not. */
    private fun gitHubState(pr: PullRequest) = if (pr.state == "open") "open" else "closed"

    /**
     * changed_files is always 1 here, whatever the pull request changes.
     */
    private fun pullRequest(pr: PullRequest) = mapOf("id" to pr.id, "number" to pr.number, "state" to gitHubState(pr),
        "merged" to (pr.state == "merged"), "title" to pr.title, "body" to pr.description, "created_at" to date(pr.created),
        "changed_files" to 1, "user" to user(pr.author), "base" to mapOf("ref" to pr.target), "head" to mapOf("ref" to pr.source))

    private fun hook(hook: Hook) = mapOf("id" to hook.id, "name" to "web", "active" to hook.active, "events" to hook.events,
        "config" to mapOf("url" to hook.url, "content_type" to "json", "insecure_ssl" to "0") + (hook.secret?.let { mapOf("secret" to "********") } ?: emptyMap()))

    /** Adds commits on [branch] by [author] and delivers the push; the statuses the hooks answered. */
    fun push(repo: Repository, branch: String, author: User, vararg messages: String, sha256: Boolean = true): List<Int> {
        val payload = synchronized(state) {
            val before = repo.branches[branch] ?: "0".repeat(40)
            val commits = messages.map { repo.commit(branch, it, author) }
            mapOf("ref" to "refs/heads/$branch", "before" to before, "after" to repo.branches[branch],
                "repository" to mapOf("full_name" to repo.fullName, "name" to repo.name, "created_at" to 0), "sender" to user(author),
                "commits" to commits.map { mapOf("id" to it.sha, "message" to it.message, "timestamp" to date(it.date).replace("Z", "+00:00"),
                    "url" to "$url/${repo.fullName}/commit/${it.sha}", "author" to mapOf("name" to author.name, "email" to author.email, "username" to author.login),
                    "committer" to mapOf("name" to author.name, "email" to author.email)) })
        }
        return deliver(repo, "push", payload, sha256)
    }

    /** Delivers a pull_request event of [pr] ("opened", "closed"...) sent by [sender]. */
    fun pullRequestEvent(repo: Repository, pr: PullRequest, action: String, sender: User) = deliver(repo, "pull_request",
        synchronized(state) { mapOf("action" to action, "number" to pr.number, "pull_request" to pullRequest(pr),
            "repository" to mapOf("full_name" to repo.fullName), "sender" to user(sender)) })

    /** Posts [payload] to each active hook of [repo] taking [event] (a ping to all), signed as GitHub signs it. */
    fun deliver(repo: Repository, event: String, payload: Any, sha256: Boolean = true): List<Int> {
        val body = json.writeValueAsString(payload)
        val hooks = synchronized(state) { repo.hooks.filter { it.active && (event == "ping" || event in it.events) } }
        // The delivery id here is a number from the shared counter, while GitHub sends a GUID.
        return hooks.map { hook ->
            val request = HttpRequest.newBuilder(URI(hook.url)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("X-GitHub-Event", event).header("X-GitHub-Delivery", "${state.nextId()}")
            hook.secret?.let { secret ->
                request.header("X-Hub-Signature", "sha1=" + HmacUtils(HmacAlgorithms.HMAC_SHA_1, secret).hmacHex(body))
                // GitHub always sends both signatures when a hook has a secret. Here, sha256 =
                // false leaves out the SHA-256 one.
                if (sha256) request.header("X-Hub-Signature-256", "sha256=" + HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret).hmacHex(body))
            }
            HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
        }
    }
}
