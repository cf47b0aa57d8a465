// Replaces a Space server (its HTTP API under /api/http, the client-credentials token at /oauth/token):
// the calls the module's Space client makes, answered from the shared in-memory state, and the
// application webhooks it signs and delivers. A project is the owner of its repositories ("KEY/repo");
// an application is a "clientId:clientSecret" entry of the state's tokens, acting as that entry's user.
package jetbrains.youtrack.replacement

import org.apache.commons.codec.digest.HmacAlgorithms
import org.apache.commons.codec.digest.HmacUtils
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.Base64
import java.util.UUID

class SpaceReplacement : HostingServer("space") {
    class Application(val id: String, val clientId: String, val clientSecret: String, val user: User)

    /** The principal of the token call, which checks the client credentials itself. */
    private val tokenCaller = User(0, "", "", null)
    /** Project ids by upper-case key, given on first lookup. */
    private val projects = LinkedHashMap<String, String>()
    /** The application owning each webhook, by webhook id. */
    private val hookOwners = HashMap<Long, Application>()

    val applications get() = state.tokens.filterKeys { ':' in it }.map { (pair, user) ->
        Application("${user.id}", pair.substringBefore(':'), pair.substringAfter(':'), user)
    }

    override fun authenticate(call: Call) = if (call.path == "/oauth/token") tokenCaller
        else call.header("Authorization")?.removePrefix("Bearer ")?.let { state.tokens[it] }

    private fun projectId(key: String) = state.repositories.firstOrNull { it.owner.equals(key, true) }
        ?.let { projects.getOrPut(it.owner.uppercase()) { "${state.nextId()}" } } ?: throw HttpError(404, "Project not found")

    private fun repository(call: Call): Repository {
        val key = projects.entries.firstOrNull { it.value == call["projectId"] }?.key ?: throw HttpError(404, "Project not found")
        return state.findRepository("$key/${call["repository"]}") ?: throw HttpError(404, "Repository not found")
    }

    private fun application(call: Call) = applications.firstOrNull { it.id == call["applicationId"] } ?: throw HttpError(404, "Application not found")

    private fun hook(call: Call) = state.repositories.flatMap { it.hooks }.firstOrNull { "${it.id}" == call["webhookId"] && hookOwners[it.id]?.id == application(call).id }
        ?: throw HttpError(404, "Webhook not found")

    /** The page $skip and $top (100 by default) ask for, with the total count. */
    private fun page(call: Call, items: List<Any>): Reply {
        val skip = call["\$skip"]?.toInt() ?: 0
        val top = call["\$top"]?.toInt() ?: 100
        return Reply(200, mapOf("data" to items.drop(skip).take(top), "next" to "${minOf(skip + top, items.size)}", "totalCount" to items.size))
    }

    private fun person(user: User) = mapOf("name" to user.name, "email" to user.email)

    /**
     * Committer and commitDate repeat the author and its date, whereas Space reports a commit's
     * committer and commit date on their own.
     */
    fun commitJson(repo: Repository, commit: Commit) = mapOf("id" to commit.sha, "message" to commit.message,
        "author" to person(commit.author), "committer" to person(commit.author), "authorDate" to commit.date, "commitDate" to commit.date,
        "heads" to repo.branchesOf(commit.sha).map { "refs/heads/$it" }, "parents" to commit.parents)

    /** Commits matching a query of words: `id:<hash>`, `<from>..<to>`, `head:<ref>`, or text the message holds. */
    private fun commits(repo: Repository, query: String): List<Commit> = query.split(" ").filter { it.isNotBlank() }
        .fold(repo.commits.values.reversed()) { found, word ->
            when {
                word.startsWith("id:") -> found.filter { it.sha == word.removePrefix("id:") }
                word.contains("..") -> repo.range(word.substringBefore(".."), word.substringAfter("..")).let { range -> found.filter { it in range } }
                word.startsWith("head:") -> repo.log(word.removePrefix("head:").removePrefix("refs/heads/")).let { log -> found.filter { it in log } }
                else -> found.filter { it.message.contains(word, true) }
            }
        }.sortedByDescending { it.date }

    /**
     * The whole name goes into firstName with an empty lastName, and every email is marked
     * unblocked, whereas Space keeps first and last names apart and reports blocked emails.
     */
    private fun profile(user: User) = mapOf("id" to "${user.id}", "username" to user.login,
        "emails" to listOfNotNull(user.email).map { mapOf("email" to it, "blocked" to false) },
        "name" to mapOf("firstName" to user.name, "lastName" to ""))

    private fun branchInfo(repo: Repository, branch: String) =
        mapOf("ref" to repo.branches[branch], "head" to "refs/heads/$branch", "displayName" to branch)

    /**
     * Participants is always an empty list here, whereas Space lists the participants of a code
     * review.
     */
    private fun reviewJson(repo: Repository, pr: PullRequest) = mapOf("id" to "${pr.id}", "number" to pr.number, "title" to pr.title,
        "description" to pr.description, "state" to if (pr.state == "open") "Opened" else "Closed",
        "branchPairs" to listOf(mapOf("isMerged" to (pr.state == "merged"), "isStale" to false,
            "sourceBranchInfo" to branchInfo(repo, pr.source), "targetBranchInfo" to branchInfo(repo, pr.target))),
        "participants" to emptyList<Any>(), "createdBy" to profile(pr.author).minus("name"), "createdAt" to pr.created,
        "project" to mapOf("key" to repo.owner.uppercase()))

    init {
        route("POST", "/oauth/token") { call ->
            val pair = call.header("Authorization")?.removePrefix("Basic ")?.let { String(Base64.getDecoder().decode(it)) }
            val app = applications.firstOrNull { "${it.clientId}:${it.clientSecret}" == pair }
            if (app == null || !call.body.contains("grant_type=client_credentials")) {
                Reply(401, mapOf("error" to "invalid_client", "error_description" to "Client authentication failed"))
            } else {
                // The reply says the token expires in 600 seconds, but it stays in state.tokens
                // and keeps authenticating calls, whereas Space stops accepting an access token
                // once it expires.
                val token = UUID.randomUUID().toString().also { state.tokens[it] = app.user }
                Reply(200, mapOf("access_token" to token, "expires_in" to 600, "token_type" to "Bearer"))
            }
        }
        route("GET", "/settings.json") { Reply(200, mapOf("serverVersion" to "replacement")) }
        route("GET", "/api/http/applications/paged") { call ->
            page(call, applications.map { mapOf("id" to it.id, "clientId" to it.clientId, "name" to it.user.name) })
        }
        route("GET", "/api/http/projects/key:{key}") { call -> Reply(200, mapOf("id" to projectId(call["key"]!!), "key" to call["key"]!!.uppercase())) }
        route("GET", "/api/http/projects/id:{projectId}/repositories/{repository}/heads") { call ->
            val repo = repository(call)
            page(call, repo.branches.map { (branch, sha) -> mapOf("head" to "refs/heads/$branch", "ref" to sha) })
        }
        route("GET", "/api/http/projects/id:{projectId}/code-reviews/id:{reviewId}") { call ->
            val repo = state.repositories.firstOrNull { repo ->
                projects[repo.owner.uppercase()] == call["projectId"] && repo.pullRequests.any { "${it.id}" == call["reviewId"] }
            } ?: throw HttpError(404, "Code review not found")
            Reply(200, reviewJson(repo, repo.pullRequests.first { "${it.id}" == call["reviewId"] }))
        }
        route("GET", "/api/http/projects/id:{projectId}/repositories/{repository}/commits") { call ->
            val repo = repository(call)
            page(call, commits(repo, call["query"] ?: "").map { commitJson(repo, it) })
        }
        route("GET", "/api/http/team-directory/profiles/id:{profileId}") { call ->
            Reply(200, profile(state.users.firstOrNull { "${it.id}" == call["profileId"] } ?: throw HttpError(404, "Profile not found")))
        }
        route("POST", "/api/http/applications/id:{applicationId}/webhooks") { call ->
            val app = application(call)
            val body = call.json
            val subscriptions = body["subscriptions"].toList()
            val filter = subscriptions.flatMap { it["subscription"]["filters"].toList() }.firstOrNull() ?: throw HttpError(400, "No subscription filter")
            val key = projects.entries.firstOrNull { it.value == filter["project"].asText() }?.key ?: throw HttpError(404, "Project not found")
            val repo = state.findRepository("$key/${filter["repository"].asText()}") ?: throw HttpError(404, "Repository not found")
            val hook = Hook(state.nextId(), body["endpoint"]["url"].asText(), subscriptions.flatMap { s -> s["subscription"]["eventTypeCodes"].map { it.asText() } },
                sha1(UUID.randomUUID().toString()), body = body)
            repo.hooks.add(hook)
            hookOwners[hook.id] = app
            Reply(200, json.convertValue(body, Map::class.java).plus("id" to "${hook.id}"))
        }
        route("GET", "/api/http/applications/id:{applicationId}/webhooks/{webhookId}/signing-key") { call ->
            Reply(200, json.writeValueAsString(hook(call).secret))
        }
        route("DELETE", "/api/http/applications/id:{applicationId}/webhooks/{webhookId}") { call ->
            val hook = hook(call)
            state.repositories.forEach { it.hooks.remove(hook) }
            Reply(200)
        }
        route("POST", "/http_api/RepositoryWebhooksService/deleteWebhook") { call ->
            val repo = state.findRepository("${projects.entries.firstOrNull { it.value == call["projectId"] }?.key}/${call["repoName"]}")
            if (repo?.hooks?.removeIf { "${it.id}" == call["webhookId"] } == true) Reply(200) else throw HttpError(404, "Webhook not found")
        }
    }

    /** A repository-heads event of a push to [branch] from [old], carrying [carried] of the pushed commits. */
    fun headsEvent(repo: Repository, branch: String, old: String?, carried: List<Commit>, hasMoreCommits: Boolean = false) = mapOf(
        "className" to "SRepoHeadsWebhookEvent", "repository" to repo.name, "head" to "refs/heads/$branch",
        "oldCommitId" to old, "newCommitId" to repo.branches[branch], "projectKey" to mapOf("key" to repo.owner.uppercase()),
        "commits" to carried.map { commitJson(repo, it) }, "created" to (old == null), "deleted" to false, "forced" to false,
        "hasMoreCommits" to hasMoreCommits)

    /** A code-review event of [pr], done by [actor] (named by profile id only). */
    fun reviewEvent(repo: Repository, pr: PullRequest, actor: User, method: String = "Created") = mapOf(
        "className" to "CodeReviewWebhookEvent", "repository" to repo.name,
        "review" to mapOf("className" to "MergeRequestRecord", "id" to "${pr.id}"),
        "meta" to mapOf("method" to method, "timestamp" to mapOf("timestamp" to System.currentTimeMillis(), "iso" to "${Instant.now()}"),
            "principal" to mapOf("name" to actor.name, "details" to mapOf("className" to "CUserPrincipalDetails", "user" to mapOf("id" to "${actor.id}")))))

    /**
     * Delivers [event] to the webhooks of [repo] subscribed to an event type starting with [subject], as Space does:
     * X-Space-Signature is the hex HMAC-SHA256 of "<X-Space-Timestamp>:<body>" with the webhook's signing key.
     * Returns the status of each delivery.
     */
    fun deliver(repo: Repository, subject: String, event: Map<String, Any?>): List<Int> = synchronized(state) {
        repo.hooks.filter { hook -> hook.events.any { it.startsWith(subject) } }.map { hook -> hook to hookOwners[hook.id]!! }
    }.map { (hook, app) ->
        val body = json.writeValueAsString(mapOf("clientId" to app.clientId, "webhookId" to "${hook.id}", "payload" to event))
        val timestamp = "${System.currentTimeMillis()}"
        val request = HttpRequest.newBuilder(URI(hook.url)).POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json").header("X-Space-Timestamp", timestamp)
            .header("X-Space-Signature", HmacUtils(HmacAlgorithms.HMAC_SHA_256, hook.secret).hmacHex("$timestamp:$body"))
        HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }
}
