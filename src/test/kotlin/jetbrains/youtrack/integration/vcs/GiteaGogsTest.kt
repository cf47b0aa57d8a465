/*
 * Runs one set of hook, event, import and lookup checks against a GiteaReplacement and a
 * GogsReplacement server. Both servers are started once in the companion, and each is registered
 * as a hosting server of its own type. GiteaReplacement is passed wherever GogsReplacement is
 * typed. `type` checks for Gitea first to choose the `$type` prefix, and `xd` finds processors of
 * both kinds through `XdGogsChangesProcessor`. `processor` creates the repository before the
 * processor, `service` opens a transaction and gives the matching service from the registry, and
 * `change` and `pullRequest` hand `eventually` blocks that stay null until the entity is stored.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.vcsHostingsServiceRegistry
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.replacement.GiteaReplacement
import jetbrains.youtrack.replacement.GogsReplacement
import jetbrains.youtrack.replacement.PullRequest
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GiteaGogsTest {
    companion object {
        private const val processors = "admin/integrations/vcsHostingProcessors"
        val gitea = GiteaReplacement()
        val gogs = GogsReplacement()
        /**
         * For each server this starts it, maps `token` and `token2` to `user("owner")`, creates a
         * hosting server of the matching type, and keeps the returned id.
         */
        private val servers = listOf(gitea, gogs).associateWith { server ->
            server.start()
            server.state.tokens["token"] = server.state.user("owner")
            server.state.tokens["token2"] = server.state.user("owner")
            call("POST", "admin/integrations/vcsHostingServers", """{"${'$'}type":"${type(server)}Server","url":"${server.url}"}""").tree["id"].asText()
        }

        /**
         * The Gitea check must come first: a GiteaReplacement is also accepted as a
         * GogsReplacement, so an `else` branch tested first would label it Gogs.
         */
        private fun type(server: GogsReplacement) = if (server is GiteaReplacement) "Gitea" else "Gogs"
    }

    private fun processor(server: GogsReplacement, repo: String): String {
        // The repository must exist on the server before the processor is created; an unknown path
        // is refused with 404.
        server.state.repository(repo)
        return call("POST", processors, """{"${'$'}type":"${type(server)}ChangesProcessor","project":{"id":"${TestServer.projectId}"},
            "server":{"id":"${servers[server]}"},"url":"$repo","token":"token"}""").tree["id"].asText()
    }

    private fun update(server: GogsReplacement, id: String, fields: String) =
        call("POST", "$processors/$id", """{"${'$'}type":"${type(server)}ChangesProcessor",$fields}""").status

    /**
     * Uses the entity store, so it only works inside a transaction.
     */
    private fun xd(id: String) = XdGogsChangesProcessor.all().asSequence().first { it.xdId == id }

    /**
     * `serviceOf` picks the service for the processor's concrete type, Gitea or Gogs.
     */
    private fun <T> service(id: String, action: (XdGogsChangesProcessor, VcsHostingService<XdGogsChangesProcessor, *>) -> T) =
        transactional { xd(id).let { action(it, vcsHostingsServiceRegistry.serviceOf(it)) } }

    /**
     * Gives the user login, branch and message of the change with this sha, once one is stored.
     */
    private fun change(sha: String) = eventually { transactional { XdVcsChange.all().asSequence().firstOrNull { it.version == sha }?.let { listOf(it.user?.login, it.branch, it.comment) } } }

    private fun pullRequest(id: String, number: Long) = eventually {
        transactional { XdPullRequest.all().asSequence().firstOrNull { it.processor.xdId == id && it.id == "$number" }?.let { listOf(it.state?.name, it.title, it.author?.login) } }
    }

    @Test
    fun `the hook follows the processor on Gitea and Gogs`() = listOf(gitea, gogs).forEach { server ->
        val repo = server.state.repository("${server.kind}/hooks")
        val moved = server.state.repository("${server.kind}/moved")
        val id = processor(server, repo.fullName)
        val hook = repo.hooks.single()
        assertEquals("http://127.0.0.1:${TestServer.port}/api/vcsHooksReceiver/${server.kind}/$id", hook.url)
        assertEquals(listOf("push", "pull_request"), hook.events)
        // The hook id and secret stored on the processor match the hook created on the server.
        assertEquals(transactional { listOf(xd(id).hookId, xd(id).secret) }, listOf(hook.id.toString(), hook.secret))

        update(server, id, """"enabled":false""")
        assertTrue(repo.hooks.isEmpty())
        update(server, id, """"enabled":true""")
        assertEquals(1, repo.hooks.size)
        // An unknown token is refused with 400. `token2` resolves to the same owner and is
        // accepted.
        assertEquals(400, update(server, id, """"token":"bad""""))
        assertEquals(200, update(server, id, """"token":"token2""""))

        // After the hook is cut down to `push`, `addPullRequestSupport` restores `pull_request` on
        // the existing hook.
        repo.hooks.single().events = listOf("push")
        service(id) { p, service -> service.addPullRequestSupport(p, false) }
        assertEquals(listOf("push", "pull_request"), repo.hooks.single().events)

        update(server, id, """"url":"${moved.fullName}"""")
        assertEquals(listOf(0, 1), listOf(repo.hooks.size, moved.hooks.size))
        assertEquals(204, call("DELETE", "$processors/$id").status)
        assertTrue(moved.hooks.isEmpty())
    }

    @Test
    fun `a Gitea server that does not know the gitea hook type gets a gogs hook, a missing repository is refused`() {
        // Without the `gitea` hook type the processor falls back to a `gogs` hook. The type is
        // restored in `finally` because the server is shared.
        gitea.hookTypes.remove("gitea")
        try {
            processor(gitea, "gitea/old")
            assertEquals("gogs", gitea.state.repository("gitea/old").hooks.single().body!!["type"].asText())
        } finally {
            gitea.hookTypes.add("gitea")
        }
        // Posted directly rather than through `processor`, which would create the repository and
        // avoid the 404.
        val answer = call("POST", processors, """{"${'$'}type":"GiteaChangesProcessor","project":{"id":"${TestServer.projectId}"},
            "server":{"id":"${servers[gitea]}"},"url":"gitea/none","token":"token"}""")
        assertEquals(404, answer.status)
    }

    @Test
    fun `signed pushes and pull requests are stored, unknown events left alone, a wrong signature gets 401`() = listOf(gitea, gogs).forEach { server ->
        val repo = server.state.repository("${server.kind}/events")
        val id = processor(server, repo.fullName)
        val user = server.state.user("user")
        val commit = repo.commit("main", "Fix DEMO-1", user)
        // The replacement's delivery helpers return one status per delivered request.
        assertEquals(listOf(204), server.push(repo, "main", listOf(commit)))
        // Here the branch is stored with its `refs/heads/` prefix.
        assertEquals(listOf("user", "refs/heads/main", "Fix DEMO-1"), change(commit.sha))

        val pr = PullRequest(server.state.nextId(), 7, "DEMO-2 done", "body", "feature", "main", user, "merged").also { repo.pullRequests.add(it) }
        // A `closed` action on a merged pull request is stored as `MERGED`.
        assertEquals(listOf(204), server.pullRequest(repo, pr, "closed"))
        assertEquals(listOf("MERGED", "DEMO-2 done", "user"), pullRequest(id, 7))
        // A push without commits is still accepted with 204.
        assertEquals(listOf(204), server.deliver(repo, "push", mapOf("ref" to "refs/heads/main")))

        // Once the hook secret changes, the signature no longer matches and the push gets 401.
        repo.hooks.single().secret = "wrong"
        assertEquals(listOf(401), server.push(repo, "main", listOf(repo.commit("main", "Fix DEMO-3", user))))
    }

    @Test
    fun `Gitea events carrying the secret in the body are checked`() {
        val repo = gitea.state.repository("gitea/unsigned")
        processor(gitea, repo.fullName)
        val commit = repo.commit("main", "Fix DEMO-1", gitea.state.user("user"))
        // With `signed` false the secret travels in the body, and it is checked just as strictly.
        // `finally` restores signing for the other tests.
        gitea.signed = false
        try {
            assertEquals(listOf(204), gitea.push(repo, "main", listOf(commit)))
            assertEquals("Fix DEMO-1", change(commit.sha)[2])
            repo.hooks.single().secret = "wrong"
            assertEquals(listOf(401), gitea.push(repo, "main", listOf(commit)))
        } finally {
            gitea.signed = true
        }
    }

    @Test
    fun `Gitea import, commit lookup and links, each service with its own processors`() {
        val repo = gitea.state.repository("gitea/import")
        val user = gitea.state.user("user")
        // Commits dated 1000, 2000 and 3000 spread over main and feature.
        val commits = listOf(repo.commit("main", "First", user, 1000), repo.commit("feature", "DEMO-1 feature", user, 2000), repo.commit("main", "Second", user, 3000))
        repo.pullRequests.add(PullRequest(gitea.state.nextId(), 1, "Open one", "", "feature", "main", user))
        repo.pullRequests.add(PullRequest(gitea.state.nextId(), 2, "Closed one", "", "feature", "main", user, "closed"))
        val id = processor(gitea, repo.fullName)
        // The Gogs commit is made after the processor exists, so looking it up depends on the
        // server and not on an import.
        val gogsId = processor(gogs, "gogs/lookup")
        gogs.state.repository("gogs/lookup").commit("main", "Gogs commit", user)

        service(id) { p, service -> service.runImport(p, false) }
        // Import stores every commit on both branches, including those that mention no issue.
        assertEquals(commits.map { it.sha }.toSet(), transactional { XdVcsChange.all().asSequence().filter { it.processor.xdId == id }.map { it.version }.toSet() })
        assertEquals(listOf("OPEN", "Open one", "user"), pullRequest(id, 1))
        // The closed pull request is not imported.
        assertTrue(transactional { XdPullRequest.all().asSequence().none { it.processor.xdId == id && it.id == "2" } })

        // Each pair is checked against its own processor; the Gogs sha is the head of main.
        for ((processor, sha) in listOf(id to commits[1].sha, gogsId to gogs.state.repository("gogs/lookup").branches["main"]!!)) {
            service(processor) { p, service ->
                assertEquals(sha, service.tryFindChange(p, sha, null)!!.version)
                assertNull(service.tryFindChange(p, "0000000", null))
                // Commit links are the server URL, the repository path, `/commit/` and the sha.
                assertEquals("${p.server.url}/${p.path}/commit/$sha", service.urlProvider.urlOf(p, sha))
            }
        }
        service(id) { p, service ->
            val change = XdVcsChange.all().asSequence().first { it.version == commits[0].sha }
            assertEquals(listOf(commits[0].sha, "First"), service.mapChange(change).let { listOf(it.id, it.comment) })
            val pr = XdPullRequest.all().asSequence().first { it.processor.xdId == id && it.id == "1" }
            assertEquals("gitea/import/pulls/1", service.urlProvider.relativePullRequestURL(p, pr))
            // Each service's `queryAll` holds only its own processor class, so Gitea and Gogs
            // processors are not mixed.
            assertTrue(service.queryAll.toList().all { it is XdGiteaChangesProcessor })
        }
        service(gogsId) { _, service -> assertTrue(service.queryAll.toList().none { it is XdGiteaChangesProcessor }) }
    }
}
