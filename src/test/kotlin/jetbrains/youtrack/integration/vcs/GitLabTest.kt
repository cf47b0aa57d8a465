/*
 * Tests the GitLab changes processor end to end against one GitLabReplacement server that the
 * companion starts and shares with every test. Each test creates a processor over the admin REST
 * API. It then drives the processor through updates, webhook payloads or import jobs, and checks
 * the hooks on the replacement's repositories or the entities stored inside `transactional`
 * blocks. Payloads are built by `push` or by hand and sent by `send`, which adds the project
 * fields and the `X-Gitlab-Token` header. Storage after a webhook is checked through `eventually`,
 * with blocks that give null until the expected state exists. Every test uses its own repository
 * path because the server, the developer and the clock are shared.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.buildId
import jetbrains.youtrack.integration.persistence.buildTypeId
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.TestServer.json
import jetbrains.youtrack.integration.vcs.impl.gitlab.GitLabService
import jetbrains.youtrack.integration.vcs.impl.gitlab.GitLabUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabBuildProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGitLabChangesProcessor
import jetbrains.youtrack.replacement.Commit
import jetbrains.youtrack.replacement.GitLabReplacement
import jetbrains.youtrack.replacement.PullRequest
import jetbrains.youtrack.replacement.Repository
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

class GitLabTest {
    companion object {
        private const val PROCESSORS = "admin/integrations/vcsHostingProcessors"
        /**
         * Companion properties initialise in textual order, so the server is started before
         * `serverId` reads `gitlab.url`.
         */
        private val gitlab = GitLabReplacement().apply { start() }
        /**
         * The developer owns `developer-token`, which `processor` sends by default, so every
         * processor acts as this user unless its token is changed.
         */
        private val developer = gitlab.state.user("developer").also { gitlab.state.tokens["developer-token"] = it }
        /**
         * A shared millisecond clock that only moves forward. `add` advances it by 1000 per
         * commit, so commit dates stay distinct and increasing across all tests.
         */
        private val clock = AtomicLong(1_700_000_000_000)
        /**
         * Takes the first hosting server whose `$type` is `GitLabServer` and posts its URL as the
         * replacement's. `also` discards the POST answer, so `serverId` stays the found id.
         */
        private val serverId = call("GET", "admin/integrations/vcsHostingServers").tree.first { it["\$type"].asText() == "GitLabServer" }["id"].asText()
            .also { call("POST", "admin/integrations/vcsHostingServers/$it", """{"${'$'}type":"GitLabServer","url":"${gitlab.url}"}""") }
    }

    /**
     * Commits each message on the branch in order and returns the commits in the same order. With
     * the clock at 1_700_000_000_000, `add("main", "a", "b")` dates them at 1_700_000_001_000 and
     * 1_700_000_002_000.
     */
    private fun Repository.add(branch: String, vararg messages: String) = messages.map { commit(branch, it, developer, clock.addAndGet(1000)) }

    /**
     * The default body sets the repository path and the developer token. It is spliced after the
     * server field, so a caller's body replaces both. The whole answer is returned, and tests read
     * its `id`.
     */
    private fun processor(path: String, body: String = """"url":"$path","token":"developer-token"""") =
        call("POST", PROCESSORS, """{"${'$'}type":"GitLabChangesProcessor","project":{"id":"${TestServer.projectId}"},"server":{"id":"$serverId"},$body}""")

    /**
     * Posts only the given fields plus `$type`, as a partial update, and returns the HTTP status.
     */
    private fun update(id: String, body: String) = call("POST", "$PROCESSORS/$id", """{"${'$'}type":"GitLabChangesProcessor",$body}""").status

    /**
     * Runs the block in a transaction on the processor entity with this id. `first` throws if no
     * entity has that id.
     */
    private fun <T> inStore(id: String, block: (XdGitLabChangesProcessor) -> T) =
        transactional { block(XdGitLabChangesProcessor.all().asSequence().first { it.xdId == id }) }

    /**
     * The project fields are added with Map `+`, so they override payload keys of the same name.
     * The token defaults to the secret of the repository's only hook and is evaluated per call, so
     * `single` throws unless exactly one hook exists. A null token is sent as the text "null".
     */
    private fun send(id: String, repo: Repository, payload: Map<String, Any?>, token: String? = repo.hooks.single().secret) =
        call("POST", "vcsHooksReceiver/gitlab/$id", json.writeValueAsString(payload + mapOf("project_id" to repo.id,
            "project" to mapOf("id" to repo.id, "path_with_namespace" to repo.fullName))), null, mapOf("X-Gitlab-Token" to token.toString())).status

    /**
     * `total` can exceed the carried commits to mark a truncated push, as in `takeLast(2)` with
     * `total = 5`. `before` defaults to a non-zero sha; a sha of forty zeros marks a newly created
     * branch.
     */
    private fun push(branch: String, commits: List<Commit>, total: Int = commits.size, before: String = "1".repeat(40)) = mapOf(
        "object_kind" to "push", "before" to before, "ref" to "refs/heads/$branch", "total_commits_count" to total,
        "commits" to commits.map {
            // Commit dates are epoch milliseconds and are written as ISO offset timestamps in UTC.
            mapOf("id" to it.sha, "message" to it.message, "author" to mapOf("name" to it.author.name, "email" to it.author.email),
                "timestamp" to DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(it.date).atOffset(ZoneOffset.UTC)))
        })

    /** Versions stored through the processor, each with its branch. */
    private fun changes(id: String) = transactional {
        // Strips `refs/heads/` so the pairs compare with plain branch names. Collecting into a set
        // collapses duplicate rows.
        XdVcsChange.all().asSequence().filter { it.processor.xdId == id }.map { it.version to it.branch?.removePrefix("refs/heads/") }.toSet()
    }

    @Test
    fun `the hook follows the processor through enable, path, credentials and deletion`() {
        val repo = gitlab.state.repository("group/hooks").apply { add("main", "Initial commit") }
        val moved = gitlab.state.repository("group/moved")
        // Creating the processor installs exactly one hook on its repository, which `single`
        // relies on below.
        val id = processor(repo.fullName).tree["id"].asText()
        val hook = repo.hooks.single()
        // The hook points at the receiver path for GitLab, keyed by the processor id.
        assertEquals("http://127.0.0.1:${TestServer.port}/api/vcsHooksReceiver/gitlab/$id", hook.url)
        assertEquals(listOf("push_events", "merge_requests_events"), hook.events)
        // The hook secret must equal the secret stored on the processor, since `send`
        // authenticates with it.
        assertEquals(inStore(id) { it.secret }, hook.secret)

        // Disabling removes the hook and enabling creates it again.
        update(id, """"enabled":false""")
        assertEquals(0, repo.hooks.size)
        update(id, """"enabled":true""")
        assertEquals(1, repo.hooks.size)

        // An unknown token is refused with 400. `second-token` maps to the same developer, so
        // switching to it is accepted.
        assertEquals(400, update(id, """"token":"wrong""""))
        gitlab.state.tokens["second-token"] = developer
        assertEquals(200, update(id, """"token":"second-token""""))

        // Changing the path moves the hook from the old repository to the new one.
        assertEquals(200, update(id, """"url":"group/moved""""))
        assertEquals(0 to 1, repo.hooks.size to moved.hooks.size)
        assertEquals(204, call("DELETE", "$PROCESSORS/$id").status)
        assertEquals(0, moved.hooks.size)
    }

    @Test
    fun `pushes store their commits, loading truncated ones and keeping only those new to a created branch`() {
        val repo = gitlab.state.repository("group/push")
        val id = processor(repo.fullName).tree["id"].asText()
        val main = repo.add("main", "Initial commit", "Fix DEMO-1", "Second", "Third", "Fourth")

        // A wrong token is rejected with 401 before the payload is used.
        assertEquals(401, send(id, repo, push("main", main.take(1)), "wrong"))
        // A `tag_push` event is accepted with 204 and adds no changes: the five-change check below
        // would fail otherwise.
        assertEquals(204, send(id, repo, mapOf("object_kind" to "tag_push")))
        // Only the last two of five commits are carried. With `total` at 5, the other three must
        // be loaded from the server before five changes appear.
        assertEquals(204, send(id, repo, push("main", main.takeLast(2), total = 5)))
        eventually { changes(id).takeIf { it.size == 5 } }

        // This commit goes on main but is never pushed. The feature branch starts at it, so the
        // branch creation push carries `old` and `feature`, yet only `feature` is new to that
        // branch.
        val (old) = repo.add("main", "Not pushed")
        repo.branches["feature"] = old.sha
        val (feature) = repo.add("feature", "Feature work")
        assertEquals(204, send(id, repo, push("feature", listOf(old, feature), before = "0".repeat(40))))
        eventually { changes(id).takeIf { feature.sha to "feature" in it } }
        // The final set proves `old` was stored under neither branch.
        assertEquals(main.map { it.sha to "main" }.toSet() + (feature.sha to "feature"), changes(id))
    }

    @Test
    fun `a merge request event stores the pull request with its state and the author from the server`() {
        val repo = gitlab.state.repository("group/mr").apply { add("main", "Initial commit") }
        val author = gitlab.state.user("user")
        val id = processor(repo.fullName).tree["id"].asText()
        // `author_id` names the other user while the event's `user` is the developer. The author
        // login therefore has to come from the server, and `changedByName` from the event.
        val attributes = mapOf("id" to 900, "iid" to 3, "title" to "Fix DEMO-2", "description" to "Done", "state" to "merged",
            "created_at" to "2024-01-01 10:00:00 UTC", "author_id" to author.id, "target_branch" to "main")
        assertEquals(204, send(id, repo, mapOf("object_kind" to "merge_request", "object_attributes" to attributes,
            "user" to mapOf("id" to developer.id, "name" to developer.name, "username" to developer.login))))

        val stored = eventually { transactional {
            XdPullRequest.all().asSequence().firstOrNull { it.processor.xdId == id }?.let { listOf(it.id, it.state?.name, it.title, it.author?.login, it.changedByName) }
        } }
        // The stored id is the `iid` 3, not the global id 900, and the state `merged` becomes
        // `MERGED`.
        assertEquals(listOf("3", "MERGED", "Fix DEMO-2", "user", "Developer"), stored)
    }

    @Test
    fun `jobs of a build processor store builds with the commits since the last job`() {
        val repo = gitlab.state.repository("group/ci")
        val (start) = repo.add("main", "Start")
        val id = processor(repo.fullName).tree["id"].asText()
        // Attaching a build processor with job name `Test` adds `job_events` to the existing hook.
        inStore(id) { processor -> XdGitLabBuildProcessor.new { jobName = "Test"; this.processor = processor } }
        assertEquals(listOf("push_events", "merge_requests_events", "job_events"), repo.hooks.single().events)

        // Sends a build event whose `build_id` is the pipeline times ten. The pipeline id is what
        // becomes the stored build id.
        fun job(name: String, status: String, commit: Commit, pipeline: Long) = send(id, repo, mapOf("object_kind" to "build",
            "ref" to "main", "sha" to commit.sha, "build_id" to pipeline * 10, "build_name" to name, "build_status" to status,
            "pipeline_id" to pipeline, "commit" to mapOf("message" to commit.message)))
        // Only the successful `test` job on pipeline 3 yields a build. The running job on pipeline
        // 1 and the `deploy` job on pipeline 2 add none, and the job name matches `Test` despite
        // the case.
        job("test", "running", start, 1)
        val (_, last) = repo.add("main", "Fix DEMO-2", "Fix DEMO-3")
        job("deploy", "success", last, 2)
        job("test", "success", last, 3)

        val builds = eventually { transactional {
            XdBuild.all().asSequence().filter { it.buildTypeId == "group/ci" }.toList().takeIf { it.isNotEmpty() }?.map { build ->
                listOf(build.buildId, build.entity.getLinks("issues").map { XdIssue.wrap(it).idReadable }.sorted(),
                    inStore(id) { GitLabUrlProvider.buildHref(it.server, build) })
            }
        } }
        // The build links DEMO-2 and DEMO-3, the commits after `start`, and its href is the
        // pipeline page of pipeline 3.
        assertEquals(listOf(listOf("3", listOf("DEMO-2", "DEMO-3"), "${gitlab.url}/group/ci/-/pipelines/3")), builds)
    }

    @Test
    fun `import takes open merge requests and the commits of each branch once, and commits are found and linked`() {
        val repo = gitlab.state.repository("group/import")
        val main = repo.add("main", "Fix DEMO-1")
        val (feature) = repo.add("feature", "Feature work")
        // Merge request 1 keeps the default state, and request 2 is closed.
        repo.pullRequests += PullRequest(gitlab.state.nextId(), 1, "Fix DEMO-3", "", "feature", "main", developer)
        repo.pullRequests += PullRequest(gitlab.state.nextId(), 2, "Dropped", "", "feature", "main", developer, "closed")
        val id = processor(repo.fullName).tree["id"].asText()
        // Import runs as a user job on this processor.
        assertEquals(200, call("POST", "admin/userJobs", """{"${'$'}type":"ImportVcsDataUserJob","changesProcessor":{"id":"$id"}}""").status)

        eventually { changes(id).takeIf { it.size == 2 } }
        // Each branch's commit is stored once, under its own branch.
        assertEquals(setOf(main.single().sha to "main", feature.sha to "feature"), changes(id))
        val service = ServiceLocator.getBean("gitLabService") as GitLabService
        inStore(id) { processor ->
            val pullRequests = XdPullRequest.all().asSequence().filter { it.processor == processor }.toList()
            // Only the open merge request is imported.
            assertEquals(listOf("1" to "OPEN"), pullRequests.map { it.id to it.state?.name })
            assertEquals("${gitlab.url}/group/import/-/merge_requests/1", GitLabUrlProvider.urlOf(processor, pullRequests.single()))
            val change = XdVcsChange.all().asSequence().first { it.version == feature.sha }
            assertEquals(feature.sha, service.mapChange(change).id)
            assertEquals("${gitlab.url}/group/import/-/commit/${feature.sha}", GitLabUrlProvider.urlOf(processor, change))
            // `tryFindChange` finds a commit by sha through the processor and gives null for an
            // unknown sha.
            assertEquals("Feature work", service.tryFindChange(processor, feature.sha, null)?.comment)
            assertNull(service.tryFindChange(processor, "0".repeat(40), null))
        }
    }
}
