/*
 * Tests the Space integration, where the hosting server authenticates as an application through
 * client credentials. The token key `client:secret` joins the client id and secret that
 * `createServer` sends, and it resolves to the `tracker-app` user, whose id and name the server
 * stores. Processors register an application webhook whose subscription is filtered to their
 * repository. The tests then check hook lifecycle, monitored-branch rules, signed push and code
 * review events, and import. `connect` makes a repository with one commit and a processor of the
 * DEMO project. `serverId` creates one shared server lazily, and `processor` reads the stored
 * entity in a transaction.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.impl.space.SpaceService
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdSpaceServer
import jetbrains.youtrack.replacement.PullRequest
import jetbrains.youtrack.replacement.Repository
import jetbrains.youtrack.replacement.SpaceReplacement
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpaceTest {
    companion object {
        private const val servers = "admin/integrations/vcsHostingServers"
        private const val processors = "admin/integrations/vcsHostingProcessors"
        /**
         * `start` returns a more general type, so the result is cast back.
         */
        val space = SpaceReplacement().start() as SpaceReplacement
        private val dev = space.state.user("dev", "user@localhost")
        /**
         * The key is `clientId:clientSecret`. Removing it makes the credentials unknown, and
         * `createServer` with another client id fails with 401.
         */
        private val app = space.state.user("tracker-app").also { space.state.tokens["client:secret"] = it }

        fun createServer(replacement: SpaceReplacement, clientId: String = "client") =
            call("POST", servers, """{"${'$'}type":"SpaceServer","url":"${replacement.url}","clientId":"$clientId","clientSecret":"secret"}""")

        /**
         * Lazy, so the shared server is created once, on first use by any test.
         */
        val serverId: String by lazy { createServer(space).tree["id"].asText() }

        /** A repository SPC/<name> with one commit, and a processor of project DEMO connected to it. */
        fun connect(name: String): Pair<Repository, String> {
            val repo = space.state.repository("SPC/$name").apply { commit("main", "Initial commit", dev) }
            // `trimMargin` strips the `|` margin from the continuation line. The processor URL
            // uses the lower-case path `p/spc/repositories/<name>` for the repository created as
            // `SPC/<name>`.
            val answer = call("POST", processors, """{"${'$'}type":"SpaceChangesProcessor","project":{"id":"${TestServer.projectId}"},
                |"server":{"id":"$serverId"},"url":"p/spc/repositories/$name"}""".trimMargin())
            // On failure the answer body is shown as the message.
            assertEquals(200, answer.status, answer.body)
            return repo to answer.tree["id"].asText()
        }

        fun <T> processor(id: String, read: (XdSpaceChangesProcessor) -> T) =
            transactional { read(XdSpaceChangesProcessor.all().asSequence().first { it.xdId == id }) }
    }

    @Test
    fun `a server finds its application, again when its URL changes, and one without an application is refused`() {
        val id = serverId
        // The server stores the id of the application user bound to its credentials.
        assertEquals(app.id.toString(), transactional { XdSpaceServer.all().asSequence().first { it.xdId == id }.appId })
        // another Space whose application has another id (ids are given in order)
        val other = (SpaceReplacement().start() as SpaceReplacement).apply { state.user("first"); state.tokens["client:secret"] = state.user("moved-app") }
        // This server is created against the first Space and then moved. The move must look up the
        // application again, which gives the id and name of `moved-app`.
        val movingId = createServer(space).tree["id"].asText()
        assertEquals(200, call("POST", "$servers/$movingId", """{"${'$'}type":"SpaceServer","url":"${other.url}"}""").status)
        val moved = transactional { XdSpaceServer.all().asSequence().first { it.xdId == movingId }.let { it.appId to it.appName } }
        assertEquals(other.state.user("moved-app").let { "${it.id}" to it.name }, moved)

        // A client id with no registered credentials is refused with 401.
        assertEquals(401, createServer(space, "unknown").status)
    }

    @Test
    fun `a processor creates its application webhook, deletes it when disabled or deleted and pings on a server change`() {
        val (repo, id) = connect("hooks")
        val hook = repo.hooks.single()
        assertEquals("http://127.0.0.1:${TestServer.port}/api/vcsHooksReceiver/spaceApplication/$id", hook.url)
        assertEquals(listOf("Repository.Push.BranchUpdated", "Repository.Push.BranchCreated", "CodeReview.Created", "CodeReview.Closed",
            "CodeReview.TitleUpdated", "CodeReview.DescriptionUpdated"), hook.events)
        // The subscription is filtered to the repository name alone, without its project prefix.
        val filter = hook.body!!["subscriptions"][0]["subscription"]["filters"][0]
        assertEquals("hooks", filter["repository"].asText())
        assertEquals(hook.secret to hook.id.toString(), processor(id) { it.secret to it.hookId })

        call("POST", "$processors/$id", """{"${'$'}type":"SpaceChangesProcessor","enabled":false}""")
        assertTrue(repo.hooks.isEmpty())
        call("POST", "$processors/$id", """{"${'$'}type":"SpaceChangesProcessor","enabled":true}""")
        // Re-enabling creates a new hook, and its id is stored on the processor.
        assertEquals(processor(id) { it.hookId }, repo.hooks.single().id.toString())

        // The second server is created while the credentials still work. Switching to it after the
        // token is removed fails with 400, and the same switch succeeds once the token is restored
        // in `finally`.
        val lostId = createServer(space).tree["id"].asText()
        space.state.tokens.remove("client:secret")
        try {
            assertEquals(400, call("POST", "$processors/$id", """{"${'$'}type":"SpaceChangesProcessor","server":{"id":"$lostId"}}""").status)
        } finally {
            space.state.tokens["client:secret"] = app
        }
        assertEquals(200, call("POST", "$processors/$id", """{"${'$'}type":"SpaceChangesProcessor","server":{"id":"$lostId"}}""").status)

        assertEquals(204, call("DELETE", "$processors/$id").status)
        assertTrue(repo.hooks.isEmpty())
    }

    @Test
    fun `monitored repositories get default branches when new and must keep them`() {
        // These properties require monitored branches for the path `spc/monitored`. Both are
        // cleared in `finally` so later tests run without them.
        System.setProperty("jetbrains.youtrack.vcs.space.requireMonitoredBranches", "true")
        System.setProperty("jetbrains.youtrack.vcs.space.monitoredRepoPaths", "spc/monitored")
        try {
            val (_, id) = connect("monitored")
            // A new monitored processor gets main and master as default branches, one `+:` rule
            // per line.
            assertEquals("+:refs/heads/main\n+:refs/heads/master", processor(id) { it.branch })
            call("POST", "$processors/$id", """{"${'$'}type":"SpaceChangesProcessor","enabled":false}""")
            // Re-enabling with an empty branch specification is refused with 400.
            assertEquals(400, call("POST", "$processors/$id", """{"${'$'}type":"SpaceChangesProcessor","enabled":true,"branchSpecification":""}""").status)
        } finally {
            System.clearProperty("jetbrains.youtrack.vcs.space.requireMonitoredBranches")
            System.clearProperty("jetbrains.youtrack.vcs.space.monitoredRepoPaths")
        }
    }

    @Test
    fun `a signed push stores its commits, loading those the event does not carry`() {
        val (repo, id) = connect("push")
        // The branch head before the new commits, which is the initial commit.
        val old = repo.branches["main"]
        val first = repo.commit("main", "Fix DEMO-1", dev, 1000)
        val second = repo.commit("main", "Fix DEMO-2", dev, 2000)
        // The event carries only `second`; `first` lies between `old` and `second` and must be
        // loaded from the server.
        val event = space.headsEvent(repo, "main", old, listOf(second))

        // A bad signature gets 401 before the payload is read.
        assertEquals(401, call("POST", "vcsHooksReceiver/spaceApplication/$id", """{"payload":$event}""", null,
            mapOf("X-Space-Timestamp" to "1", "X-Space-Signature" to "bad")).status)
        assertEquals(listOf(204), space.deliver(repo, "Repository.Push", event))
        val stored = eventually {
            transactional { XdVcsChange.all().asSequence().filter { it.processors.asSequence().any { p -> p.xdId == id } }
                .map { Triple(it.version, it.branch, it.user?.login) }.toSet().takeIf { it.size == 2 } }
        }
        // Both changes are stored under the full ref and attributed to the local user `user`, not
        // the Space login `dev`.
        assertEquals(setOf(Triple(first.sha, "refs/heads/main", "user"), Triple(second.sha, "refs/heads/main", "user")), stored)
    }

    @Test
    fun `a code review event stores the pull request with its state and the profile of its changer`() {
        val (repo, _) = connect("review")
        repo.commit("feature", "Work on DEMO-3", dev)
        val pr = PullRequest(space.state.nextId(), 7, "DEMO-3 space review", "text", "feature", "main", dev)
        repo.pullRequests.add(pr)
        // The review event names `dev` as its changer.
        space.deliver(repo, "CodeReview", space.reviewEvent(repo, pr, dev))
        val stored = eventually { transactional { XdPullRequest.all().asSequence().firstOrNull { it.title == "DEMO-3 space review" }?.let {
            listOf(it.id, it.title, it.state?.name, it.author?.login, it.changedBy?.login, it.branch,
                (ServiceLocator.getBean("spaceVCSService") as SpaceService).urlProvider.urlOf(it.processor as XdSpaceChangesProcessor, it))
        } } }
        // The stored branch is the review's target, main, and the link points at the review
        // timeline by number.
        assertEquals(listOf("7", "DEMO-3 space review", "OPEN", "user", "user", "refs/heads/main", "${space.url}/p/spc/reviews/7/timeline"), stored)
    }

    @Test
    fun `an import stores the commits mentioning the project, and commits are looked up, mapped and linked`() {
        val (repo, id) = connect("import")
        val fix = repo.commit("main", "Fix DEMO-1", dev)
        // This commit mentions no issue of the project, so import skips it.
        repo.commit("main", "Unrelated", dev)
        val service = ServiceLocator.getBean("spaceVCSService") as SpaceService
        transactional {
            val processor = XdSpaceChangesProcessor.all().asSequence().first { it.xdId == id }
            service.runImport(processor, false)
            assertEquals(listOf(fix.sha to "refs/heads/main"), XdVcsChange.all().asSequence()
                .filter { it.processors.asSequence().any { p -> p.xdId == id } }.map { it.version to it.branch }.toList())
            assertEquals(fix.message, service.tryFindChange(processor, fix.sha, null)?.comment)
            // A revision the repository lacks gives null.
            assertNull(service.tryFindChange(processor, "0123456789", null))
            val change = XdVcsChange.all().asSequence().first { it.version == fix.sha }
            assertEquals(fix.sha, service.mapChange(change).id)
            // Commit links are the repository page, `/revision/` and the sha.
            assertEquals("${space.url}/p/spc/repositories/import/revision/${fix.sha}", service.urlProvider.urlOf(processor, change))
        }
    }
}
