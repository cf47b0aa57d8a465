/*
 * Tests the Bitbucket Server integration against an in-process replacement: the webhook's life
 * cycle, HMAC-signed ref pushes, pull request events, and lookups and links of commits and pull
 * requests. The companion holds the replacement, a token for the user and one shared repository,
 * PRJ/app, whose processor appId is created lazily. The webhook tests name appId first, which
 * creates that processor and its hook before anything is pushed. Hook deliveries must carry an
 * X-Hub-Signature computed with the secret the processor keeps for its hook.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.BitBucketStandaloneService
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor
import jetbrains.youtrack.integration.vcs.scheduling.AddPullRequestsSupportScheduling
import jetbrains.youtrack.replacement.BitbucketServerReplacement
import jetbrains.youtrack.replacement.PullRequest
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BitbucketServerTest {
    companion object {
        /**
         * With a page length of 2, any listing with more than two items spans several pages.
         */
        val bbs = BitbucketServerReplacement().apply { start(); pageLength = 2 }
        /**
         * The token "token" authenticates as this user, and createProcessor uses it by default.
         */
        val user = bbs.state.user("user").also { bbs.state.tokens["token"] = it }
        val serverId: String by lazy {
            call("POST", "admin/integrations/vcsHostingServers", """{"${'$'}type":"BitbucketStandaloneServer","url":"${bbs.url}"}""").tree["id"].asText()
        }
        /** A project repository with one commit and its processor, shared by the webhook tests. */
        val app = bbs.state.repository("PRJ/app").apply { commit(defaultBranch, "Initial commit", user) }
        /**
         * Lazy, so the first test that names it creates the processor from a browse url, and later
         * tests reuse that processor.
         */
        val appId: String by lazy { createProcessor("${bbs.url}/projects/PRJ/repos/app/browse").tree["id"].asText() }

        private const val processors = "admin/integrations/vcsHostingProcessors"
        private const val type = """"${'$'}type":"BitbucketStandaloneChangesProcessor""""

        /**
         * Kept in the companion, because the lazy appId has to call it.
         */
        fun createProcessor(url: String, token: String = "token") = call("POST", processors,
            """{$type,"project":{"id":"${TestServer.projectId}"},"server":{"id":"$serverId"},"url":"$url","token":"$token"}""")
    }

    private fun update(id: String, fields: String) = call("POST", "$processors/$id", "{$type,$fields}")

    private fun <T> processor(id: String, get: (XdBitbucketStandaloneChangesProcessor) -> T) =
        transactional { XdBitbucketStandaloneChangesProcessor.all().asSequence().first { it.xdId == id }.let(get) }

    /**
     * Yields the state name, title, description and author login of the app processor's pull
     * request with this number, or null while none is stored.
     */
    private fun pullRequest(number: Long) = transactional {
        XdPullRequest.all().asSequence().firstOrNull { it.processor.xdId == appId && it.id == "$number" }
            ?.let { listOf(it.state?.name, it.title, it.description, it.author?.login) }
    }

    @Test
    fun `the webhook is created, deleted, moved, updated and removed with the processor`() {
        val life = bbs.state.repository("PRJ/life")
        val personal = bbs.state.repository("~jdoe/tools")
        // A repository the replacement does not hold is refused with 404.
        assertEquals(404, createProcessor("projects/PRJ/repos/none").status)
        val id = createProcessor("projects/PRJ/repos/life").tree["id"].asText()
        // The hook points at the receiver path for the processor id, and it carries the same
        // secret as the processor.
        assertEquals(listOf("http://127.0.0.1:${TestServer.port}/api/vcsHooksReceiver/bitbucketServer/$id" to processor(id) { it.secret }),
            life.hooks.map { it.url to it.secret })
        assertEquals(processor(id) { it.hookId }, life.hooks.single().id.toString())

        update(id, """"enabled":false""")
        assertTrue(life.hooks.isEmpty())
        update(id, """"enabled":true""")
        assertEquals(1, life.hooks.size)

        // A clone url of a personal repository moves the hook there; the path loses the tilde,
        // "jdoe/tools", and the repoType becomes "users".
        update(id, """"url":"${bbs.url}/scm/~jdoe/tools.git"""")
        assertEquals(listOf(0, 1), listOf(life.hooks.size, personal.hooks.size))
        assertEquals(listOf("jdoe/tools", "users"), processor(id) { listOf(it.path, it.repoType) })

        // A token the replacement does not know is refused with 400, and the valid token is then
        // accepted again.
        assertEquals(400, update(id, """"token":"wrong"""").status)
        assertEquals(200, update(id, """"token":"token"""").status)

        // After the hook is narrowed to ref changes and the processor is marked old, the migration
        // must append the four pull request events after the existing one.
        personal.hooks.single().events = listOf("repo:refs_changed")
        transactional { processor(id) { it.oldIntegration = true }; ServiceLocator.getBean(AddPullRequestsSupportScheduling::class.java).execute() }
        assertEquals(listOf("repo:refs_changed", "pr:opened", "pr:merged", "pr:declined", "pr:deleted"), personal.hooks.single().events)

        assertEquals(204, call("DELETE", "$processors/$id").status)
        assertTrue(personal.hooks.isEmpty())
    }

    @Test
    fun `a signed push stores its commits, others get 401`() {
        // Named only so that the lazy processor and its hook exist before the push.
        appId
        assertEquals(listOf(204), bbs.push(app, "main", user, "Fix DEMO-1", "Fix DEMO-2", "Fix DEMO-3"))
        // The log lists the newest commit first, so take(3) gives the three pushed commits;
        // branches are stored here as full refs such as refs/heads/main.
        val pushed = app.log("main").take(3).map { it.sha to "refs/heads/main" }.toSet()
        assertEquals(pushed, eventually {
            transactional { XdVcsChange.all().asSequence().filter { it.processor.xdId == appId && it.user?.login == "user" }.map { it.version to it.branch }.toSet() }
                .takeIf { it.size == 3 }
        })

        val hook = "vcsHooksReceiver/bitbucketServer/$appId"
        // One change moves main from its current head to a new commit, and the other moves branch
        // other from its "Start" commit to "Fix DEMO-5".
        val from = listOf(app.branches["main"]!!, app.commit("other", "Start", user).sha)
        val to = listOf(app.commit("main", "Fix DEMO-4", user).sha, app.commit("other", "Fix DEMO-5", user).sha)
        val refs = TestServer.json.writeValueAsString(mapOf("eventKey" to "repo:refs_changed", "repository" to bbs.repositoryJson(app),
            "changes" to listOf("main", "other").mapIndexed { i, b -> mapOf("refId" to "refs/heads/$b", "fromHash" to from[i], "toHash" to to[i], "type" to "UPDATE") }))
        // The signature is the HMAC-SHA256 of the exact body bytes, keyed with the hook's secret
        // and prefixed with "sha256=".
        assertEquals(204, call("POST", hook, refs, null, mapOf("X-Hub-Signature" to "sha256=" + BitbucketServerReplacement.hmacSha256(app.hooks.single().secret!!, refs))).status)
        // Only the main commit is expected; the processor was made without a branch specification,
        // and neither commit of branch other may appear.
        assertEquals(setOf(to[0] to "refs/heads/main"), eventually {
            transactional { XdVcsChange.all().asSequence().filter { it.version in to + from[1] }.map { it.version to it.branch }.toSet() }.takeIf { it.isNotEmpty() }
        })

        val body = """{"eventKey":"repo:refs_changed"}"""
        // A missing signature and one made with the wrong key are both refused with 401.
        assertEquals(401, call("POST", hook, body, null).status)
        assertEquals(401, call("POST", hook, body, null, mapOf("X-Hub-Signature" to "sha256=" + BitbucketServerReplacement.hmacSha256("wrong", body))).status)
    }

    @Test
    fun `pull request events store the pull request with its state`() {
        appId
        // The quoted mentions and the attachment link show how the description is rewritten when
        // it is stored.
        val opened = PullRequest(1, 11, "Fix DEMO-2", "Ask @\"Jane Doe\" or @\"John Roe\" about [log](attachment:3/42)", "feature", "main", user)
        assertEquals(listOf(204), bbs.pullRequestEvent(app, opened, "pr:opened", user))
        // Names in quoted mentions come back URL-encoded, and the attachment link with id 42
        // becomes a REST attachments url of the repository.
        assertEquals(listOf("OPEN", "Fix DEMO-2", "Ask @Jane%20Doe or @John%20Roe about [log](${bbs.url}/rest/api/1.0/projects/PRJ/repos/app/attachments/42)", "user"),
            eventually { pullRequest(11) })
        opened.state = "merged"
        bbs.pullRequestEvent(app, opened, "pr:merged", user)
        eventually { pullRequest(11)?.takeIf { it[0] == "MERGED" } }

        val declined = PullRequest(2, 12, "Try DEMO-3", "", "other", "main", user, "declined")
        bbs.pullRequestEvent(app, declined, "pr:declined", user)
        eventually { pullRequest(12)?.takeIf { it[0] == "DECLINED" } }
        assertEquals(listOf(204), bbs.pullRequestEvent(app, declined, "pr:deleted", user))
        // A deletion changes no state that could be polled for, so the test waits a fixed time and
        // then checks that the pull request is still stored as DECLINED.
        Thread.sleep(500)
        assertEquals("DECLINED", pullRequest(12)?.get(0))
    }

    @Test
    fun `commits are looked up by hash and linked to the server`() {
        val service = ServiceLocator.getBean(BitBucketStandaloneService::class.java)
        val sha = app.branches["main"]!!
        transactional {
            processor(appId) { processor ->
                assertEquals(listOf(sha, app.commits[sha]!!.message, "user"), service.tryFindChange(processor, sha, null)!!.let { listOf(it.version, it.comment, it.user?.login) })
                assertNull(service.tryFindChange(processor, "0".repeat(40), null))

                // The change and the pull request are created only for the link checks and deleted
                // again in the same transaction, so the other tests never see them.
                val change = XdVcsChange.new { this.processor = processor; version = sha }
                assertEquals(sha, service.mapChange(change).id)
                assertEquals("${bbs.url}/projects/PRJ/repos/app/commits/$sha", service.urlProvider.urlOf(processor, change))
                val pullRequest = XdPullRequest.new { this.processor = processor; id = "7" }
                assertEquals("${bbs.url}/projects/PRJ/repos/app/pull-requests/7", service.urlProvider.urlOf(processor, pullRequest))
                change.delete(); pullRequest.delete()
            }
        }
    }
}
