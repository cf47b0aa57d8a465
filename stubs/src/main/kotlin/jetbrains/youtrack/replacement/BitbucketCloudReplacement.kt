// Replaces Bitbucket Cloud: the API 2.0 calls of the module's BitBucketRest (repository hooks, commits,
// branches, pull requests, users) and the API 1.0 service delete of RefactoringSwitchBitBucketToApi20Hook,
// with HTTP Basic authentication by login and app password.
package jetbrains.youtrack.replacement

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

class BitbucketCloudReplacement : HostingServer("bitbucket") {
    /** login:password pairs of app passwords without the webhooks permission. */
    val withoutWebhookPermission = mutableSetOf<String>()
    var pageLength = 10

    private fun credentials(call: Call) = call.header("Authorization")?.removePrefix("Basic ")
        ?.let { String(Base64.getDecoder().decode(it)) }

    override fun authenticate(call: Call) = state.tokens[credentials(call)]

    private fun repo(call: Call) = state.findRepository("${call["owner"]}/${call["repo"]}") ?: throw HttpError(404, "Repository not found")

    private fun hook(call: Call) = repo(call).hooks.firstOrNull { uuid(it) == call["uuid"] } ?: throw HttpError(404, "Hook not found")

    private fun assertWebhookPermission(call: Call) {
        if (credentials(call) in withoutWebhookPermission) throw HttpError(403, "Your credentials lack the webhook scope")
    }

    /**
     * Hook UUIDs are built from the hook's number, padded to twelve digits: hook 7 gives
     * {00000000-0000-0000-0000-000000000007}. Bitbucket Cloud assigns random UUIDs instead.
     */
    private fun uuid(hook: Hook) = "{00000000-0000-0000-0000-%012d}".format(hook.id)

    private fun date(millis: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC))

    fun userJson(user: User) = mapOf("nickname" to user.login, "display_name" to user.name, "account_id" to user.id.toString())

    fun hookJson(hook: Hook) = mapOf("uuid" to uuid(hook), "description" to hook.body?.get("description")?.asText(), "url" to hook.url,
        "active" to hook.active, "events" to hook.events)

    fun commitJson(repository: Repository, commit: Commit) = mapOf("hash" to commit.sha, "date" to date(commit.date), "message" to commit.message,
        "type" to "commit", "author" to mapOf("raw" to "${commit.author.name} <${commit.author.email}>", "user" to userJson(commit.author)),
        "repository" to mapOf("full_name" to repository.fullName))

    /**
     * updated_on always repeats created_on here, while Bitbucket Cloud gives the time of the last
     * change.
     */
    fun pullRequestJson(repository: Repository, pr: PullRequest) = mapOf("id" to pr.number, "title" to pr.title, "description" to pr.description,
        "state" to pr.state.uppercase(), "author" to userJson(pr.author), "created_on" to date(pr.created), "updated_on" to date(pr.created),
        "destination" to mapOf("branch" to mapOf("name" to pr.target), "repository" to mapOf("full_name" to repository.fullName)),
        "source" to mapOf("branch" to mapOf("name" to pr.source), "repository" to mapOf("full_name" to repository.fullName)))

    /** One page of [items]; pages count from 1, no page parameter is page 1, `next` is absolute. */
    private fun page(call: Call, items: List<Any>): Reply {
        val page = call["page"]?.toInt() ?: 1
        val next = if (page * pageLength < items.size) "$url${call.path}?page=${page + 1}" else null
        return Reply(200, mapOf("values" to items.drop((page - 1) * pageLength).take(pageLength), "pagelen" to pageLength, "page" to page, "next" to next))
    }

    private fun commits(call: Call): Reply {
        val repository = repo(call)
        val branch = call["branch"]
        if (branch != null && branch !in repository.branches && branch !in repository.commits) throw HttpError(404, "Commit not found: $branch")
        // exclude is read only from a form-encoded body, so an exclude in the query of a GET
        // excludes nothing here. Bitbucket Cloud takes it from either.
        val excluded = call.body.split("&").filter { it.startsWith("exclude=") }
            .flatMap { repository.log(java.net.URLDecoder.decode(it.removePrefix("exclude="), "UTF-8")) }.map { it.sha }.toSet()
        val log = if (branch != null) repository.log(branch) else repository.commits.values.sortedByDescending { it.date }
        return page(call, log.filter { it.sha !in excluded }.map { commitJson(repository, it) })
    }

    init {
        val repository = "/2.0/repositories/{owner}/{repo}"
        route("GET", "$repository/hooks/{uuid}") { call -> Reply(200, hookJson(hook(call))) }
        route("DELETE", "$repository/hooks/{uuid}") { call -> repo(call).hooks.remove(hook(call)); Reply(204) }
        route("POST", "$repository/hooks") { call ->
            assertWebhookPermission(call)
            val body = call.json
            val hook = Hook(state.nextId(), body["url"].asText(), body["events"].map { it.asText() }, null, body["active"]?.asBoolean() ?: true,
                json.createObjectNode().put("description", body["description"]?.asText()))
            repo(call).hooks.add(hook)
            Reply(201, hookJson(hook))
        }
        route("PUT", "$repository/hooks/{uuid}") { call ->
            assertWebhookPermission(call)
            val hook = hook(call)
            call.json.let { body -> hook.url = body["url"].asText(); hook.active = body["active"].asBoolean(); hook.events = body["events"].map { it.asText() } }
            Reply(200, hookJson(hook))
        }
        route("GET", "$repository/commit/{hash}") { call ->
            val repo = repo(call)
            Reply(200, commitJson(repo, repo.commits[call["hash"]] ?: throw HttpError(404, "Commit not found")))
        }
        route("GET", "$repository/commits") { call -> commits(call) }
        route("GET", "$repository/commits/{branch...}") { call -> commits(call) }
        route("POST", "$repository/commits/{branch...}") { call -> commits(call) }
        // Branches carry only name and type here, without the target commit Bitbucket Cloud
        // returns.
        route("GET", "$repository/refs/branches") { call -> page(call, repo(call).branches.keys.map { mapOf("name" to it, "type" to "branch") }) }
        // Every pull request is listed whatever its state. Bitbucket Cloud lists only open ones
        // unless a state is asked for.
        route("GET", "$repository/pullrequests") { call -> repo(call).let { repo -> page(call, repo.pullRequests.map { pullRequestJson(repo, it) }) } }
        route("GET", "/2.0/users/{id}") { call ->
            Reply(200, userJson(state.users.firstOrNull { it.id.toString() == call["id"] } ?: throw HttpError(404, "User not found")))
        }
        // API 1.0 services: hooks whose body says "service"
        route("DELETE", "/api/1.0/repositories/{owner}/{repo}/services/{id}") { call ->
            val service = repo(call).hooks.firstOrNull { it.id.toString() == call["id"] && it.body?.has("service") == true } ?: throw HttpError(404, "Service not found")
            repo(call).hooks.remove(service)
            Reply(204)
        }
    }
}
