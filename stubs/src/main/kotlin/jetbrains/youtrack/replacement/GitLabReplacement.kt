// Replaces a GitLab server (REST API v4 under /api/v4, PRIVATE-TOKEN or Bearer token): the calls the
// module's GitLab REST client makes, answered from the shared in-memory state.
package jetbrains.youtrack.replacement

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class GitLabReplacement : HostingServer("gitlab") {
    private val dates = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC)
    private fun date(millis: Long) = dates.format(Instant.ofEpochMilli(millis))

    override fun authenticate(call: Call) =
        (call.header("PRIVATE-TOKEN") ?: call.header("Authorization")?.removePrefix("Bearer "))?.let { state.tokens[it] }

    /** The project by numeric id or by its path ("group/project", URL-encoded in the request). */
    private fun project(call: Call): Repository = call["id"]!!.let { id ->
        id.toLongOrNull()?.let { n -> state.repositories.firstOrNull { it.id == n } } ?: state.findRepository(id)
    } ?: throw HttpError(404, "404 Project Not Found")

    private fun commit(repo: Repository, sha: String) = repo.commits[sha] ?: throw HttpError(404, "404 Commit Not Found")

    /** "sha~n" is the n-th first parent of sha; any other ref is a branch (plain or "refs/heads/x") or a sha. */
    private fun resolve(repo: Repository, ref: String): String {
        var sha = ref.substringBefore("~").let { repo.branches[it.removePrefix("refs/heads/")] ?: it }
        repeat(ref.substringAfter("~", "0").toInt()) { sha = repo.commits[sha]?.parents?.firstOrNull() ?: "" }
        return sha
    }

    /** The page of items GitLab's page and per_page (20 by default) ask for. */
    private fun <T> page(call: Call, items: List<T>): Reply {
        // per_page has no upper limit here, unlike GitLab, which caps it at 100.
        val perPage = call["per_page"]?.toInt() ?: 20
        val page = call["page"]?.toInt() ?: 1
        val next = if (page * perPage < items.size) (page + 1).toString() else ""
        return Reply(200, items.drop((page - 1) * perPage).take(perPage),
            mapOf("X-Page" to "$page", "X-Per-Page" to "$perPage", "X-Total" to "${items.size}", "X-Next-Page" to next))
    }

    private fun user(user: User) = mapOf("id" to user.id, "username" to user.login, "name" to user.name, "public_email" to user.email)

    private fun commitJson(commit: Commit) = mapOf("id" to commit.sha, "short_id" to commit.sha.take(8), "title" to commit.message.lineSequence().first(),
        "message" to commit.message, "author_name" to commit.author.name, "author_email" to commit.author.email,
        "created_at" to date(commit.date), "parent_ids" to commit.parents)

    private fun hookJson(repo: Repository, hook: Hook) = mapOf("id" to hook.id, "url" to hook.url, "project_id" to repo.id,
        "push_events" to ("push_events" in hook.events), "merge_requests_events" to ("merge_requests_events" in hook.events),
        "job_events" to ("job_events" in hook.events), "enable_ssl_verification" to (hook.body?.get("enable_ssl_verification")?.asBoolean() ?: true))

    private fun hook(repo: Repository, call: Call) =
        repo.hooks.firstOrNull { it.id.toString() == call["hookId"] } ?: throw HttpError(404, "404 Not found")

    private fun hookEvents(call: Call) = listOf("push_events", "merge_requests_events", "job_events").filter { call.json[it]?.asBoolean() == true }

    init {
        val api = "/api/v4"
        // These are fixed values, unlike a real GitLab, which reports the version and revision it
        // actually runs.
        route("GET", "$api/version") { Reply(200, mapOf("version" to "16.0.0", "revision" to "replacement")) }
        route("GET", "$api/users/{userId}") { call ->
            Reply(200, user(state.users.firstOrNull { it.id.toString() == call["userId"] } ?: throw HttpError(404, "404 User Not Found")))
        }
        route("GET", "$api/projects/{id}/hooks") { call -> project(call).let { repo -> Reply(200, repo.hooks.map { hookJson(repo, it) }) } }
        // An omitted event flag counts as false, so a hook created without push_events gets no
        // push events, whereas GitLab turns push events on by default.
        route("POST", "$api/projects/{id}/hooks") { call ->
            val repo = project(call)
            val url = call.json["url"]?.asText() ?: throw HttpError(400, "url is missing")
            val hook = Hook(state.nextId(), url, hookEvents(call), call.json["token"]?.asText(), body = call.json)
            repo.hooks.add(hook)
            Reply(201, hookJson(repo, hook))
        }
        route("PUT", "$api/projects/{id}/hooks/{hookId}") { call ->
            val repo = project(call)
            val hook = hook(repo, call).apply {
                url = call.json["url"]?.asText() ?: url
                // The events and the token are replaced as a whole, so omitted flags turn off and
                // an omitted token clears the secret, while GitLab leaves omitted fields as they
                // were.
                events = hookEvents(call)
                secret = call.json["token"]?.asText()
            }
            Reply(200, hookJson(repo, hook))
        }
        route("DELETE", "$api/projects/{id}/hooks/{hookId}") { call ->
            val repo = project(call)
            repo.hooks.remove(hook(repo, call))
            Reply(204)
        }
        route("GET", "$api/projects/{id}/repository/branches") { call ->
            val repo = project(call)
            val default = repo.log(repo.defaultBranch).map { it.sha }.toSet()
            page(call, repo.branches.map { (name, sha) ->
                mapOf("name" to name, "default" to (name == repo.defaultBranch), "merged" to (name != repo.defaultBranch && sha in default),
                    "commit" to commitJson(commit(repo, sha)))
            })
        }
        route("GET", "$api/projects/{id}/repository/commits") { call ->
            val repo = project(call)
            val ref = call["ref_name"] ?: repo.defaultBranch
            val commits = if (ref.contains("..")) repo.range(resolve(repo, ref.substringBefore("..")), resolve(repo, ref.substringAfter("..")))
                else repo.log(resolve(repo, ref))
            val until = call["until"]?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() } ?: Long.MAX_VALUE
            page(call, commits.filter { it.date <= until }.map { commitJson(it) })
        }
        route("GET", "$api/projects/{id}/repository/commits/{sha}") { call -> project(call).let { Reply(200, commitJson(commit(it, call["sha"]!!))) } }
        route("GET", "$api/projects/{id}/repository/commits/{sha}/refs") { call ->
            val repo = project(call)
            val sha = commit(repo, call["sha"]!!).sha
            // Tags are never listed: type=tag gives an empty page and any other type gives only
            // branches, unlike GitLab, which also lists the tags that hold the commit.
            page(call, if (call["type"] == "tag") emptyList() else repo.branchesOf(sha).map { mapOf("type" to "branch", "name" to it) })
        }
        // merge_status is always can_be_merged here, while GitLab works it out from the branches.
        route("GET", "$api/projects/{id}/merge_requests") { call ->
            val repo = project(call)
            page(call, repo.pullRequests.map { it to (if (it.state == "open") "opened" else it.state) }
                .filter { (_, state) -> call["state"].let { it == null || it == "all" || it == state } }
                .map { (pr, state) ->
                    mapOf("id" to pr.id, "iid" to pr.number, "project_id" to repo.id, "title" to pr.title, "description" to pr.description,
                        "state" to state, "created_at" to date(pr.created), "source_branch" to pr.source, "target_branch" to pr.target,
                        "author" to user(pr.author), "merge_status" to "can_be_merged",
                        "web_url" to "$url/${repo.fullName}/-/merge_requests/${pr.number}")
                })
        }
    }
}
