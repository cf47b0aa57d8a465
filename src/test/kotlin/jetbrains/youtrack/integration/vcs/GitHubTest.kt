/*
 * Tests the GitHub integration against an in-process replacement: the webhook follows the
 * processor, signed pushes are filtered by the branch in the url, pull requests are stored with
 * state and author, an import pages through many commits, old integrations are migrated, and
 * commits and pull requests are looked up and linked. The companion runs when the class is loaded;
 * it points the existing GitHubServer record at the replacement and registers tokens for the users
 * octo and user. Each helper reads the stored entities back inside a transaction, except
 * processor, which needs the caller's.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.impl.github.GitHubService
import jetbrains.youtrack.integration.vcs.impl.github.GitHubUrlProvider
import jetbrains.youtrack.integration.vcs.persistence.XdGitHubChangesProcessor
import jetbrains.youtrack.integration.vcs.scheduling.AddPullRequestsSupportScheduling
import jetbrains.youtrack.replacement.GitHubReplacement
import jetbrains.youtrack.replacement.PullRequest
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GitHubTest {
    companion object {
        private const val processors = "admin/integrations/vcsHostingProcessors"
        private val github = GitHubReplacement().apply { start() }
        /**
         * Two tokens for the same user let a test switch the processor to another valid token.
         */
        private val octo = github.state.user("octo").also { github.state.tokens["octo-token"] = it; github.state.tokens["octo-token2"] = it }
        private val user = github.state.user("user").also { github.state.tokens["user-token"] = it }

        init {
            // Relies on an existing GitHubServer record: first throws if none is listed, and its
            // url is rewritten to the replacement.
            val server = call("GET", "admin/integrations/vcsHostingServers").tree.first { it["\$type"].asText() == "GitHubServer" }
            call("POST", "admin/integrations/vcsHostingServers/${server["id"].asText()}", """{"${'$'}type":"GitHubServer","url":"${github.url}"}""")
        }
    }

    private fun create(url: String, token: String = "octo-token") =
        call("POST", processors, """{"${'$'}type":"GitHubChangesProcessor","project":{"id":"${TestServer.projectId}"},"url":"$url","oauthToken":"$token"}""")

    private fun update(id: String, field: String) = call("POST", "$processors/$id", """{"${'$'}type":"GitHubChangesProcessor",$field}""").status

    /**
     * Has no transaction of its own, so it may only be called inside one.
     */
    private fun processor(id: String) = XdGitHubChangesProcessor.all().asSequence().first { it.xdId == id }

    private fun changes(id: String) = transactional {
        XdVcsChange.all().asSequence().filter { it.processor.xdId == id }.map { Triple(it.comment, it.user?.login, it.branch) }.toList()
    }

    private fun pulls(id: String) = transactional {
        XdPullRequest.all().asSequence().filter { it.processor.xdId == id }.map { Triple(it.title, it.state?.name, it.author?.login) }.toList()
    }

    @Test
    fun `the hook follows the processor`() {
        val repo = github.state.repository("octo/hooks")
        val moved = github.state.repository("octo/moved")
        val id = create("octo/hooks").tree["id"].asText()
        val hook = repo.hooks.single()
        // The processor stores the id and the secret of the hook that GitHub created.
        assertEquals(transactional { processor(id).let { listOf(it.hookId, it.secret) } }, listOf(hook.id.toString(), hook.secret))
        // The hook must deliver to the receiver path for this processor, for push and pull_request
        // events only.
        assertEquals(listOf("http://127.0.0.1:${TestServer.port}/api/vcsHooksReceiver/github/$id", "push", "pull_request"), listOf(hook.url) + hook.events)

        update(id, """"enabled":false""")
        assertEquals(0, repo.hooks.size)
        update(id, """"enabled":true""")
        assertEquals(1, repo.hooks.size)
        // A url with /tree/dev still names the repository octo/moved, so the hook moves there.
        update(id, """"url":"octo/moved/tree/dev"""")
        assertEquals(listOf(0, 1), listOf(repo.hooks.size, moved.hooks.size))
        // An unknown token gets 400, while the second token of the same user is accepted with 200.
        assertEquals(listOf(400, 200), listOf(update(id, """"oauthToken":"bad""""), update(id, """"oauthToken":"octo-token2"""")))
        assertEquals(204, call("DELETE", "$processors/$id").status)
        assertEquals(0, moved.hooks.size)
    }

    @Test
    fun `pushes signed as GitHub signs them are stored for the branches of the spec`() {
        val repo = github.state.repository("octo/push").apply { commit("main", "Initial", octo) }
        // The /tree/main suffix limits the processor to main, so the push to feature is accepted
        // but not stored.
        val id = create("octo/push/tree/main").tree["id"].asText()
        // A signature that does not match the body is refused with 401.
        assertEquals(401, call("POST", "vcsHooksReceiver/github/$id", "{}", null, mapOf("X-Hub-Signature-256" to "sha256=00")).status)
        // Four deliveries: a feature push, a ping, and two main pushes, the last one sent with
        // sha256 = false; each must be answered with 204.
        val delivered = github.push(repo, "feature", user, "DEMO-3 elsewhere") + github.deliver(repo, "ping", mapOf("zen" to "Keep it simple")) +
            github.push(repo, "main", user, "Fix DEMO-1") + github.push(repo, "main", user, "Fix DEMO-2", sha256 = false)
        assertEquals(listOf(204, 204, 204, 204), delivered)
        // Only the two main commits are stored; the initial commit made by octo was never pushed,
        // and the feature push and the ping add nothing.
        val stored = eventually { changes(id).takeIf { it.size == 2 } }
        assertEquals(listOf("Fix DEMO-1", "Fix DEMO-2"), stored.map { it.first })
        assertEquals(listOf("user"), stored.map { it.second }.distinct())
    }

    @Test
    fun `pull requests are stored with their state and author`() {
        val repo = github.state.repository("octo/pulls")
        val id = create("octo/pulls").tree["id"].asText()
        // Numbers come from the index plus one, so the pull requests are 1 and 2.
        val (merged, declined) = listOf("DEMO-1 merged", "DEMO-2 declined").mapIndexed { i, title ->
            PullRequest(github.state.nextId(), i + 1L, title, "", "fix$i", "main", user).also { repo.pullRequests.add(it) }
        }
        github.pullRequestEvent(repo, merged, "opened", octo)
        // Waits until the opened pull request is stored, so that the close events find it
        // afterwards.
        eventually { pulls(id).takeIf { it.isNotEmpty() } }
        merged.state = "merged"
        declined.state = "declined"
        github.pullRequestEvent(repo, merged, "closed", octo)
        github.pullRequestEvent(repo, declined, "closed", octo)
        // Waits until both pull requests are stored and the first is MERGED, since the events may
        // be handled in any order.
        val stored = eventually { pulls(id).takeIf { it.size == 2 && it[0].second == "MERGED" } }
        assertEquals(listOf(Triple("DEMO-1 merged", "MERGED", "user"), Triple("DEMO-2 declined", "DECLINED", "user")), stored)
    }

    @Test
    fun `the import takes the open pull requests and each commit of every branch once`() {
        val repo = github.state.repository("octo/import")
        (1..101).forEach { repo.commit("main", "Commit $it", user, it * 1000L) }
        repo.commit("feature", "Fix DEMO-1 on feature", user, 200_000L)
        // The numbers come from the state names' lengths, 4 for "open" and 6 for "merged"; only
        // the open one is expected after the import.
        repo.pullRequests += listOf("open", "merged").map { PullRequest(github.state.nextId(), it.length.toLong(), "DEMO-2 $it", "", "feature", "main", user, it) }
        val id = create("octo/import").tree["id"].asText()
        assertEquals(200, call("POST", "admin/userJobs", """{"${'$'}type":"ImportVcsDataUserJob","changesProcessor":{"id":"$id"}}""").status)
        val stored = eventually { changes(id).takeIf { it.size == 102 } }
        assertEquals(listOf("refs/heads/feature"), stored.filter { it.first == "Fix DEMO-1 on feature" }.map { it.third })
        assertEquals(listOf(Triple("DEMO-2 open", "OPEN", "user")), eventually { pulls(id).takeIf { it.isNotEmpty() } })
    }

    @Test
    fun `old integrations get pull request support, or are marked failed`() {
        val repo = github.state.repository("octo/old")
        repo.pullRequests += PullRequest(github.state.nextId(), 7, "DEMO-3 old", "", "fix", "main", user)
        val id = create("octo/old").tree["id"].asText()
        // The processor for octo/gone has its hook removed right after creation, so migrating it
        // must fail.
        val gone = github.state.repository("octo/gone").let { create("octo/gone").tree["id"].asText().also { _ -> it.hooks.clear() } }
        // Narrowing the hook to push events marks it as one that still lacks pull request events.
        repo.hooks.single().events = listOf("push")
        transactional { listOf(id, gone).forEach { processor(it).oldIntegration = true } }
        (ServiceLocator.getBean("addPullRequestsSupportScheduling") as AddPullRequestsSupportScheduling).runOnce()
        // The migration adds pull_request after push, clears nothing on the working processor, and
        // imports the open pull request 7.
        assertEquals(listOf("push", "pull_request"), repo.hooks.single().events)
        assertEquals(listOf(false, true), transactional { listOf(id, gone).map { processor(it).migrationFailed } })
        assertEquals(listOf(Triple("DEMO-3 old", "OPEN", "user")), pulls(id))
    }

    @Test
    fun `commits are looked up by hash and linked`() {
        val repo = github.state.repository("octo/lookup")
        val id = create("octo/lookup").tree["id"].asText()
        github.push(repo, "main", user, "Fix DEMO-2")
        repo.pullRequests += PullRequest(github.state.nextId(), 3, "DEMO-2 pull", "", "fix", "main", user)
        github.pullRequestEvent(repo, repo.pullRequests[0], "opened", user)
        eventually { pulls(id).takeIf { it.isNotEmpty() } }
        // Read after the push, so this is the hash of the pushed "Fix DEMO-2" commit.
        val sha = repo.branches["main"]!!
        val service = ServiceLocator.getBean("gitHubService") as GitHubService
        transactional {
            val processor = processor(id)
            assertEquals(listOf(sha, "Fix DEMO-2"), service.tryFindChange(processor, sha, null)!!.let { listOf(it.version, it.comment) })
            assertNull(service.tryFindChange(processor, "0".repeat(40), null))
            val change = XdVcsChange.all().asSequence().first { it.version == sha }
            assertEquals(sha, service.mapChange(change).id)
            val pull = XdPullRequest.all().asSequence().first { it.processor == processor }
            // Links follow the github.com form: /commit/ with the hash, and /pull/ with the
            // number.
            assertEquals(listOf("${github.url}/octo/lookup/commit/$sha", "${github.url}/octo/lookup/pull/3"),
                listOf(GitHubUrlProvider.urlOf(processor, change), GitHubUrlProvider.urlOf(processor, pull)))
        }
    }

    @Test
    fun `GitHub errors are answered as JSON with their status`() {
        github.state.repository("octo/private")
        // The user's token cannot reach the repository, so GitHub's 404 is passed on with a JSON
        // error, and no hook is created.
        val answer = create("octo/private", "user-token")
        assertEquals(404, answer.status)
        assertEquals(0, github.state.repository("octo/private").hooks.size)
        assertTrue(answer.tree["error"].asText().isNotEmpty())
    }
}
