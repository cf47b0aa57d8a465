/*
 * Tests the Bitbucket Cloud integration end to end against an in-process replacement of the
 * Bitbucket API. Processors are created, changed and deleted over the admin REST API, and each
 * test then checks the replacement's hooks and the stored XdVcsChange and XdPullRequest entities.
 * Pushes and pull request events are posted to the hook receiver, and the helpers read the results
 * back inside transactions. Storage happens asynchronously, so results are polled with eventually.
 * The companion's server and replacement are shared by every test in the class, and the AfterEach
 * method deletes every processor so that hooks do not carry over between tests.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.BitBucketService
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketCloudServer
import jetbrains.youtrack.integration.vcs.refactoring.RefactoringSwitchBitBucketToApi20Hook
import jetbrains.youtrack.integration.vcs.scheduling.AddPullRequestsSupportScheduling
import jetbrains.youtrack.replacement.BitbucketCloudReplacement
import jetbrains.youtrack.replacement.Commit
import jetbrains.youtrack.replacement.Hook
import jetbrains.youtrack.replacement.PullRequest
import jetbrains.youtrack.replacement.Repository
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.net.Socket

class BitbucketCloudTest {
    companion object {
        /**
         * A page length of 2 makes any listing with more than two items span several pages, so
         * imports have to follow the paging.
         */
        val bitbucket = BitbucketCloudReplacement().apply { start(); pageLength = 2 }
        /**
         * The token key is login and app password joined by a colon; this registers the default
         * password "app-password" for the user.
         */
        val user = bitbucket.state.user("user").also { bitbucket.state.tokens["user:app-password"] = it }
        /**
         * Lazy, so the server record is created on first use and then shared by all tests;
         * `${'$'}` puts a literal dollar into the raw string to form the "$type" key.
         */
        val serverId: String by lazy {
            call("POST", "admin/integrations/vcsHostingServers", """{"${'$'}type":"BitBucketServer","url":"${bitbucket.url}"}""").tree["id"].asText()
        }
    }

    private val processors = "admin/integrations/vcsHostingProcessors"
    /**
     * A JSON fragment without braces, spliced into the create and update bodies so that the API
     * picks the Bitbucket processor type.
     */
    private val type = """"${'$'}type":"BitBucketChangesProcessor""""

    private fun repository(name: String) = bitbucket.state.repository(name).apply { commit(defaultBranch, "Initial commit", user) }

    /**
     * The more argument is appended raw after the password, so it must begin with a comma, as in
     * ","branchSpecification":"+:*"".
     */
    private fun createProcessor(path: String, password: String = "app-password", more: String = "") = call("POST", processors,
        """{$type,"project":{"id":"${TestServer.projectId}"},"server":{"id":"$serverId"},"url":"$path","login":"user","password":"$password"$more}""")

    private fun update(id: String, fields: String) = call("POST", "$processors/$id", "{$type,$fields}").status

    /**
     * Runs get inside a transaction, so an assignment made in get, as in the migration test, is
     * stored when the block ends.
     */
    private fun <T> processor(id: String, get: (XdBitBucketChangesProcessor) -> T) =
        transactional { XdBitBucketChangesProcessor.all().asSequence().first { it.xdId == id }.let(get) }

    private fun uuid(hook: Hook) = bitbucket.hookJson(hook)["uuid"]

    private fun hook(id: String) = "vcsHooksReceiver/bitbucket20/$id"

    /**
     * Collects the (commit hash, branch) pairs stored for the processor as a set, so a commit
     * stored twice on the same branch counts once.
     */
    private fun changes(id: String) = transactional {
        XdVcsChange.all().asSequence().filter { it.entity.getLink("processor")?.toIdString() == id }.map { it.version to it.branch }.toSet()
    }

    private fun pullRequest(id: String) = transactional {
        // Yields the id, state name, title, description and author login of the first pull request
        // linked to the processor, or null while none is stored.
        XdPullRequest.all().asSequence().firstOrNull { it.entity.getLink("processor")?.toIdString() == id }?.let { listOf(it.id, it.state?.name, it.title, it.description, it.author?.login) }
    }

    /**
     * Builds a push event with one branch change; a null old means the branch is new. The commits
     * list holds only the new commit, so with truncated set to true the receiver learns that the
     * list is incomplete.
     */
    private fun push(repository: Repository, branch: String, old: String?, new: Commit, truncated: Boolean) = TestServer.json.writeValueAsString(
        mapOf("actor" to bitbucket.userJson(user), "repository" to mapOf("full_name" to repository.fullName), "push" to mapOf("changes" to listOf(
            mapOf("old" to old?.let { mapOf("type" to "branch", "name" to branch, "target" to bitbucket.commitJson(repository, repository.commits[it]!!)) },
                "new" to mapOf("type" to "branch", "name" to branch, "target" to bitbucket.commitJson(repository, new)),
                "commits" to listOf(bitbucket.commitJson(repository, new)), "truncated" to truncated)))))

    /** POSTs as a sender at [address] (a loopback address) and gives the status. */
    private fun postFrom(address: String, path: String, body: String): Int = Socket().use { socket ->
        socket.bind(InetSocketAddress(address, 0))
        // Binding the local end first lets a test pick the sender's loopback address, while the
        // connection always goes to the test server on 127.0.0.1.
        socket.connect(InetSocketAddress("127.0.0.1", TestServer.port))
        val bytes = body.toByteArray()
        // Writes a raw HTTP/1.1 request by hand; Content-Length counts the encoded bytes, and
        // Connection: close ends the exchange after one answer.
        socket.getOutputStream().write(("POST /api/$path HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes)
        // Reads only the status line, e.g. "HTTP/1.1 204 No Content", whose second space-separated
        // part is the status code.
        socket.getInputStream().bufferedReader().readLine().split(" ")[1].toInt()
    }

    @AfterEach
    fun `processors are deleted`() = transactional { XdBitBucketChangesProcessor.all().asSequence().map { it.xdId }.toList() }
        .forEach { call("DELETE", "$processors/$it") }

    @Test
    fun `the hook follows the processor and a ping checks changed credentials`() {
        val repository = repository("team/hooks")
        val moved = repository("team/moved")
        val id = createProcessor("team/hooks").tree["id"].asText()
        val hook = repository.hooks.single()
        // The new hook must point at the receiver path for this processor id, and the processor
        // must store the uuid that Bitbucket reports for that hook.
        assertEquals(Pair("http://127.0.0.1:${TestServer.port}/api/${hook(id)}", uuid(hook)), Pair(hook.url, processor(id) { it.hookId }))

        // Disabling must remove the hook and clear the stored hookId; enabling again creates a new
        // hook, whose uuid then replaces the old one.
        assertEquals(200, update(id, """"enabled":false"""))
        assertEquals(Pair(0, null), Pair(repository.hooks.size, processor(id) { it.hookId }))
        assertEquals(200, update(id, """"enabled":true"""))
        assertEquals(uuid(repository.hooks.single()), processor(id) { it.hookId })

        // Registering a second app password for the same user makes the ping with "second"
        // succeed, while the unregistered "wrong" gets 400.
        bitbucket.state.tokens["user:second"] = user
        assertEquals(200, update(id, """"password":"second""""))
        assertEquals(400, update(id, """"password":"wrong""""))

        // Moving the url must delete the hook on the old repository and create one on team/moved;
        // deleting the processor then removes that hook as well.
        assertEquals(200, update(id, """"url":"team/moved""""))
        assertEquals(Pair(0, uuid(moved.hooks.single())), Pair(repository.hooks.size, processor(id) { it.hookId }))
        assertEquals(204, call("DELETE", "$processors/$id").status)
        assertTrue(moved.hooks.isEmpty())
    }

    @Test
    fun `an app password without the webhook permission is refused with its message`() {
        val repository = repository("team/readonly")
        bitbucket.state.tokens["user:read-only"] = user
        // The replacement refuses webhook calls for this login and password pair, so the processor
        // is rejected and no hook is left behind.
        bitbucket.withoutWebhookPermission.add("user:read-only")
        val answer = createProcessor("team/readonly", "read-only")
        assertEquals(400, answer.status)
        assertTrue("bitbucket.app_password.no_permission_for_pull_requests" in answer.body, answer.body)
        assertTrue(repository.hooks.isEmpty())
    }

    @Test
    fun `a push from an allowed address stores its commits, also the truncated ones and those of a new branch`() {
        val repository = repository("team/push")
        // "+:*" includes every branch, so the later push to the new feature branch is stored as
        // well.
        val id = createProcessor("team/push", more = ""","branchSpecification":"+:*"""").tree["id"].asText()
        val initial = repository.branches["main"]!!
        val fix = repository.commit("main", "Fix DEMO-1", user)
        val last = repository.commit("main", "Fix DEMO-2", user)
        // The payload names only the last commit and is marked truncated, so the fix commit can
        // only be stored by fetching the range from initial to last.
        val payload = push(repository, "main", initial, last, true)

        assertEquals(401, postFrom("127.0.0.2", hook(id), payload))
        assertEquals(204, postFrom("127.0.0.1", hook(id), payload))
        // The takeIf yields null until exactly both pushed commits are stored on main, and the
        // initial commit, being the old head, must not be among them.
        eventually { changes(id).takeIf { it == setOf(fix.sha to "main", last.sha to "main") } }

        val feature = repository.commit("feature", "Start DEMO-3", user)
        assertEquals(204, postFrom("127.0.0.1", hook(id), push(repository, "feature", null, feature, false)))
        eventually { changes(id).takeIf { feature.sha to "feature" in it } }
        // Three in all: the two main commits and the feature commit, so the push of the new branch
        // added only its own commit.
        assertEquals(3, changes(id).size)
    }

    @Test
    fun `a pull request event stores the pull request with its state and mentions by nickname`() {
        val repository = repository("team/pr")
        val id = createProcessor("team/pr").tree["id"].asText()
        // The description mentions the user by account id in braces, and the stored text must show
        // the login instead, "@user".
        val pr = PullRequest(1, 7, "Fix DEMO-1", "Reviewed by @{${user.id}}", "fix", "main", user, "merged")
        val event = mapOf("actor" to bitbucket.userJson(user), "repository" to mapOf("full_name" to "team/pr"),
            "pullrequest" to bitbucket.pullRequestJson(repository, pr))
        // A null user sends the event without a login, as the hosting service would.
        assertEquals(204, call("POST", hook(id), TestServer.json.writeValueAsString(event), null).status)
        // The second constructor argument, 7, is what comes back as the pull request id, and the
        // "merged" state is stored as MERGED.
        assertEquals(listOf("7", "MERGED", "Fix DEMO-1", "Reviewed by @user", "user"), eventually { pullRequest(id) })
    }

    @Test
    fun `an import stores pull requests and the commits of each branch once, found and linked afterwards`() {
        val repository = repository("team/import")
        // Three main commits plus the initial one and one feature commit, five in all, so with a
        // page length of 2 the import must page through the branch logs.
        val main = (1..3).map { repository.commit("main", "Work on DEMO-$it", user) }
        val feature = repository.commit("feature", "Feature DEMO-2", user)
        repository.pullRequests.add(PullRequest(2, 3, "Feature", "", "feature", "main", user))
        val id = createProcessor("team/import", more = ""","branchSpecification":"+:*"""").tree["id"].asText()

        assertEquals(200, call("POST", "admin/userJobs", """{"${'$'}type":"ImportVcsDataUserJob","changesProcessor":{"id":"$id"}}""").status)
        // The log lists the newest commit first, so last() is the initial commit; the expected set
        // has every main commit once on main and the feature commit only on feature.
        val expected = (listOf(repository.log("main").last()) + main).map { it.sha to "main" }.toSet() + (feature.sha to "feature")
        eventually { changes(id).takeIf { it == expected } }
        // The pull request was added without a state, and it is imported as OPEN under its number
        // 3.
        assertEquals(listOf("3", "OPEN", "Feature", "", "user"), pullRequest(id))

        val service = ServiceLocator.getBean("bitBucketService") as BitBucketService
        transactional {
            val processor = XdBitBucketChangesProcessor.all().asSequence().first { it.xdId == id }
            assertEquals("Work on DEMO-1", service.tryFindChange(processor, main[0].sha, null)?.comment)
            // A well-formed hash that names no commit in the repository gives null instead of an
            // error.
            assertNull(service.tryFindChange(processor, "0".repeat(40), null))
            val change = XdVcsChange.all().asSequence().first { it.version == feature.sha }
            assertEquals(feature.sha, service.mapChange(change).id)
            // Commit and pull request links are built from the server url, the repository path and
            // the hash or the pull request number.
            assertEquals("${bitbucket.url}/team/import/commits/${feature.sha}", service.urlProvider.urlOf(processor, change))
            val pullRequest = XdPullRequest.all().asSequence().first { it.entity.getLink("processor") == processor.entity }
            assertEquals("${bitbucket.url}/team/import/pull-requests/3", service.urlProvider.urlOf(processor, pullRequest))
        }
    }

    @Test
    fun `pull request support is added to the hook of an old integration, a failure is recorded`() {
        val repository = repository("team/old")
        repository.pullRequests.add(PullRequest(3, 4, "Old DEMO-1", "", "fix", "main", user, "declined"))
        // Two processors on the same repository give it two hooks; the second one is made to fail
        // the migration because its hookId is cleared.
        val id = createProcessor("team/old").tree["id"].asText()
        val broken = createProcessor("team/old").tree["id"].asText()
        // Narrowing every hook to push events only, as an old integration would have it, gives the
        // migration something to add.
        repository.hooks.forEach { it.events = listOf("repo:push") }
        processor(id) { it.oldIntegration = true }
        processor(broken) { it.oldIntegration = true; it.hookId = null }

        transactional { AddPullRequestsSupportScheduling().execute() }
        // The processor whose hook can be found is migrated, while the one without a hookId is
        // only marked as failed.
        assertEquals(Pair(false, true), Pair(processor(id) { it.migrationFailed }, processor(broken) { it.migrationFailed }))
        // Picks the hook whose uuid matches the migrated processor's hookId, since the broken
        // processor's hook is still on the repository.
        assertTrue("pullrequest:created" in repository.hooks.first { uuid(it) == processor(id) { p -> p.hookId } }.events)
        // The migration also imports the existing pull request, with its declined state.
        assertEquals("DECLINED", pullRequest(id)?.get(1))
    }

    @Test
    fun `the API 2_0 refactoring replaces the 1_0 service by a hook and disables the processor when the delete fails`() {
        val repository = repository("team/legacy")
        // A hook with a "service" body stands for an integration made through the old 1.0 API,
        // which the refactoring has to replace.
        val service = Hook(bitbucket.state.nextId(), "http://old", listOf("POST"), null, body = TestServer.json.createObjectNode().put("service", "POST"))
        repository.hooks.add(service)
        // Repoints the first cloud server record; the finally block sets it back to the default
        // url, because that record outlives this test.
        fun serverUrl(url: String) = transactional { XdBitBucketCloudServer.all().first().url = url }
        // Reading the port first makes sure the TestServer object is initialized before the
        // application state is switched to STARTING.
        TestServer.port
        // The refactoring is run while the state says STARTING, and the finally block always
        // restores RUNNING, even when an assertion fails.
        applicationStateHolder.set(ApplicationState.STARTING)
        val id = transactional {
            // Created directly in the database instead of through the API, so no new hook is made,
            // and hookId points at the legacy service hook.
            XdBitBucketChangesProcessor.new {
                project = XdProject.all().first(); server = XdBitBucketCloudServer.all().first(); path = "team/legacy"
                login = "user"; password = "app-password"; hookId = service.id.toString()
            }.xdId
        }
        try {
            serverUrl(bitbucket.url)
            RefactoringSwitchBitBucketToApi20Hook().apply()
            // After the refactoring the processor is still enabled, the service hook is gone, and
            // the single remaining hook's uuid is stored.
            assertEquals(Pair(true, uuid(repository.hooks.single())), processor(id) { it.enabled to it.hookId })
            assertEquals("http://127.0.0.1:${TestServer.port}/api/${hook(id)}", repository.hooks.single().url)

            // A server url that the replacement does not serve makes deleting the hook fail, and
            // that failure must disable the processor.
            serverUrl("http://127.0.0.1:1")
            RefactoringSwitchBitBucketToApi20Hook().apply()
            assertEquals(false, processor(id) { it.enabled })
        } finally {
            applicationStateHolder.set(ApplicationState.RUNNING)
            call("DELETE", "$processors/$id")
            serverUrl(XdBitBucketCloudServer.DEFAULT_URL)
        }
    }
}
