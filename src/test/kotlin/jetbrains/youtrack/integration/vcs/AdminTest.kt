/*
 * Tests the admin REST endpoints for hosting servers, hosting processors and VCS user jobs against
 * TestServer, calling them as admin, as a plain "user" and as "manager", who manages only project
 * OTH. The companion holds shared fixtures: a GitLab replacement with one repository, a local HTTP
 * server that answers only with errors, and lazy values that are made once for all tests. Tests
 * also store entities directly in transactions, then check the answers, the stored state, the log
 * output, and the effects of refactorings and of the pull-request scheduler.
 */
package jetbrains.youtrack.integration.vcs

import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.user.XdApiKey
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import jetbrains.youtrack.integration.vcs.gap.ImportVcsDataJobTypeAware
import jetbrains.youtrack.integration.vcs.gap.MergeVcsChangesProcessorJobTypeAware
import jetbrains.youtrack.integration.vcs.persistence.*
import jetbrains.youtrack.integration.vcs.refactoring.*
import jetbrains.youtrack.integration.vcs.scheduling.AddPullRequestsSupportScheduling
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.replacement.GitLabReplacement
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.*
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress

class AdminTest {
    companion object {
        const val servers = "admin/integrations/vcsHostingServers"
        const val processors = "admin/integrations/vcsHostingProcessors"
        const val jobs = "admin/userJobs"
        val demo get() = TestServer.projectId

        /** A user managing only project OTH. */
        val other: String by lazy {
            // The value is unused; reading it makes Kotlin initialize the TestServer object before
            // the transaction below.
            TestServer.port
            transactional {
                val manager = XdUser.new { login = "manager"; fullName = "Manager"; email = "m@localhost"; password = "manager" }
                // Returns the project's xdId. Because the value is lazy, this runs only on the
                // first read of other, and tests read it just to make the manager exist.
                XdProject.new { name = "Other"; shortName = "OTH"; managers.add(manager) }.xdId
            }
        }

        val gitLab = GitLabReplacement().apply {
            // Token "t", which every GitLab processor posted below uses, authenticates as the user
            // owner.
            state.tokens["t"] = state.user("owner")
            // The import test waits for a change made from this commit, whose message mentions
            // DEMO-2.
            state.repository("group/sub/project").commit("main", "Fix DEMO-2", state.user("owner"))
        }.start()

        /** Answers 404 for paths with "gone", else a redirect to https. */
        val broken: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                if ("gone" !in exchange.requestURI.toString()) exchange.responseHeaders.add("Location", "https://127.0.0.1:${address.port}/")
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(if ("gone" in exchange.requestURI.toString()) 404 else 301, -1)
                exchange.close()
            }
            start()
        }

        val gitLabProcessor: String by lazy {
            // Because the value is lazy, the processor and its hook on the replacement are made
            // once, however many tests read it. ${'$'} writes a literal dollar, which gives the
            // "$type" field.
            call("POST", processors, """{"${'$'}type":"GitLabChangesProcessor","project":{"id":"$demo"},"url":"${gitLab.url}/group/sub/project","token":"t"}""").tree["id"].asText()
        }

        fun generic(project: String = demo, user: String = "admin") =
            call("POST", processors, """{"${'$'}type":"GenericVcsChangesProcessor","project":{"id":"$project"},"url":"repo"}""", user)

        /**
         * Scans every entity of the type and throws if none has the id.
         */
        fun <T : XdEntity> byId(type: XdEntityType<T>, id: String): T = type.all().asSequence().first { it.xdId == id }

        fun hookOf(id: String) = transactional { byId(XdVcsHostingChangesProcessor, id).hookId }

        /** A stored processor of [type] on [server], disabled so that no hook is made. */
        fun <T : XdVcsHostingChangesProcessor> seed(type: XdEntityType<T>, server: XdVcsHostingServer, path: String? = "O/r"): T =
            type.new().apply { entity.setLink("server", server.entity); project = XdProject.all().first(); enabled = false; this.path = path }
    }

    @Test
    fun `servers are listed, changed and deleted with the access checks`() {
        // Reading other first makes the manager exist, and managers may list servers.
        assertEquals(200, call("GET", servers, user = "manager".also { other }).status)
        val server = call("POST", servers, """{"${'$'}type":"GitLabServer","url":"http://127.0.0.1:1"}""").tree["id"].asText()
        val own = call("POST", servers, """{"${'$'}type":"GitLabServer","url":"http://127.0.0.1:2"}""").tree["id"].asText()
        // The first server gets a processor in the first stored project, and the second gets one
        // in OTH.
        transactional {
            seed(XdGitLabChangesProcessor, byId(XdVcsHostingServer, server))
            seed(XdGitLabChangesProcessor, byId(XdVcsHostingServer, own)).project = byId(XdProject, other)
        }
        // The manager may not change or delete a server whose processor is outside OTH.
        assertEquals(403, call("POST", "$servers/$server", """{"url":"http://127.0.0.1:3"}""", "manager").status)
        assertEquals(403, call("DELETE", "$servers/$server", user = "manager").status)
        assertEquals("http://127.0.0.1:4", call("POST", "$servers/$own", """{"url":"http://127.0.0.1:4"}""", "manager").tree["url"].asText())
        val predefined = transactional { XdBitBucketCloudServer.all().first().xdId }
        // The predefined Bitbucket Cloud server is refused even to admin.
        assertEquals(403, call("POST", "$servers/$predefined", """{"url":"http://127.0.0.1:5"}""").status)
        assertEquals(200, call("POST", "$servers/$server", """{"url":"http://127.0.0.1:6"}""").status)
        val empty = call("POST", servers, """{"${'$'}type":"GitLabServer","url":"http://127.0.0.1:8"}""").tree["id"].asText()
        // A server with no processors may be deleted by the manager.
        assertEquals(204, call("DELETE", "$servers/$empty", user = "manager").status)
        assertEquals(404, call("GET", "$servers/$empty").status)
    }

    @Test
    fun `processors of every kind are wrapped by their own class and never show credentials`() {
        val kinds: Map<XdEntityType<out XdVcsHostingChangesProcessor>, XdEntityType<out XdVcsHostingServer>> = mapOf(
            XdGitHubChangesProcessor to XdGitHubServer, XdGitLabChangesProcessor to XdGitLabServer,
            XdBitBucketChangesProcessor to XdBitBucketCloudServer, XdBitbucketStandaloneChangesProcessor to XdBitBucketStandaloneServer,
            XdGiteaChangesProcessor to XdGiteaServer, XdGogsChangesProcessor to XdGogsServer)
        other
        val ids = transactional {
            kinds.map { (type, server) ->
                seed(type, server.all().firstOrNull() ?: server.new()).apply {
                    // All three credential property names are set, so whichever one the kind
                    // stores holds the secret.
                    listOf("token", "password", "oauthToken").forEach { entity.setProperty(it, "s3cr3t") }
                }.let { it.xdId to it.entity.type }
            }
        }
        ids.forEach { (id, type) ->
            val answer = call("GET", "$processors/$id", user = "manager".also { other })
            // The answer's $type equals the stored entity type name, and the secret appears
            // nowhere in the body.
            assertEquals(type, answer.tree["${'$'}type"].asText())
            assertFalse("s3cr3t" in answer.body, answer.body)
        }
        assertEquals(403, generic(user = "user").status)
        assertEquals(200, generic(other, "manager").status)
        // The manager may not change a seeded processor, because its project is the first stored
        // one.
        assertEquals(403, call("POST", "$processors/${ids.first().first}", """{"enabled":true}""", "manager").status)
    }

    @Test
    fun `a processor from a full URL finds its server, refused for a wrong server type or a new server`() {
        // The full URL is split into a server, matched by its url, and a path; creating the
        // processor made one hook on the replacement.
        val processor = call("GET", "$processors/$gitLabProcessor").tree
        assertEquals("group/sub/project", processor["path"].asText())
        assertEquals(gitLab.url, call("GET", "$servers/${processor["server"]["id"].asText()}").tree["url"].asText())
        assertEquals(1, gitLab.state.repository("group/sub/project").hooks.size)

        val github = transactional { XdGitHubServer.all().first().xdId }
        val wrong = call("POST", processors, """{"${'$'}type":"GitLabChangesProcessor","project":{"id":"$demo"},"server":{"id":"$github"},"url":"a/b","token":"t"}""")
        assertEquals(400, wrong.status)
        assertTrue("wrong_server_type_selected" in wrong.body, wrong.body)
        // This URL matches no stored server, and the manager may not make a new one, so the
        // request is refused.
        val newServer = call("POST", processors, """{"${'$'}type":"GitLabChangesProcessor","project":{"id":"$other"},"url":"http://localhost:${gitLab.port}/group/project","token":"t"}""", "manager")
        assertEquals(400, newServer.status)
        assertTrue("you_are_not_allowed_to_add_new_connections" in newServer.body, newServer.body)
    }

    @Test
    fun `errors of a hosting server are answered as JSON with their status`() {
        val server = call("POST", servers, """{"${'$'}type":"GitLabServer","url":"http://127.0.0.1:${broken.address.port}"}""").tree["id"].asText()
        fun create(path: String) = call("POST", processors, """{"${'$'}type":"GitLabChangesProcessor","project":{"id":"$demo"},"server":{"id":"$server"},"url":"$path","token":"t"}""")
        // The hosting server's 404 comes back as the answer's status.
        assertEquals(404, create("x/gone").status)
        val redirected = create("x/y")
        // The http-to-https redirect is refused with 400, and the error names the redirect target.
        assertEquals(400, redirected.status)
        assertEquals("jetbrains.youtrack.vcs.integrations.no_protocol_change_in_redirects: https://127.0.0.1:${broken.address.port}", redirected.tree["error"].asText())
    }

    @Test
    fun `changing notifyExternalComments recreates every hook, and processors are security logged`() {
        // The processor events checked below are read from System.err, which is captured into this
        // buffer.
        val log = ByteArrayOutputStream()
        val err = System.err
        System.setErr(PrintStream(log, true))
        // System.err is restored in finally, so a failing call cannot leave it captured.
        val first = try {
            generic().tree["id"].asText().also {
                // One processor is changed, and another is created and deleted, which produces the
                // three log lines.
                call("POST", "$processors/$it", """{"${'$'}type":"GenericVcsChangesProcessor","url":"moved"}""")
                assertEquals(204, call("DELETE", "$processors/${generic().tree["id"].asText()}").status)
            }
        } finally {
            System.setErr(err)
        }
        listOf("created: integration", "integration changed from", "deleted: integration").forEach { assertTrue(it in log.toString(), log.toString()) }

        gitLab.state.repository("group/a8")
        val failing = call("POST", processors, """{"${'$'}type":"GitLabChangesProcessor","project":{"id":"$demo"},"url":"${gitLab.url}/group/a8","token":"t"}""").tree["id"].asText()
        // The repository exists only while its processor is created; removing it means its hook
        // cannot be made again.
        gitLab.state.repositories.removeIf { it.fullName == "group/a8" }
        val last = generic().tree["id"].asText()
        val before = listOf(first, last).map { hookOf(it) }
        transactional { xdNotificationsConfig.notifyExternalComments = !xdNotificationsConfig.notifyExternalComments }
        // Each generic processor gets a new, non-null hook id.
        listOf(first, last).map { hookOf(it) }.zip(before).forEach { (now, old) -> assertNotNull(now); assertNotEquals(old, now) }
        // The processor whose recreation failed is left with no hook id.
        assertNull(hookOf(failing))
    }

    @Test
    fun `user jobs import, merge and update hooks, each with its permission check`() {
        // A plain user is refused, and so is admin when the job names no processor.
        assertEquals(403, call("POST", jobs, """{"${'$'}type":"ImportVcsDataUserJob","changesProcessor":{"id":"$gitLabProcessor"}}""", "user").status)
        assertEquals(403, call("POST", jobs, """{"${'$'}type":"ImportVcsDataUserJob"}""").status)
        val import = call("POST", jobs, """{"${'$'}type":"ImportVcsDataUserJob","changesProcessor":{"id":"$gitLabProcessor"}}""").tree["id"].asText()
        // Waits until the replacement's commit is stored as a change whose main processor is the
        // GitLab processor.
        eventually { transactional { XdVcsChange.all().asSequence().firstOrNull { it.comment?.startsWith("Fix DEMO-2") == true && it.processor?.xdId == gitLabProcessor } } }
        assertEquals(listOf(import), transactional { ImportVcsDataJobTypeAware().getJobsForEntity(byId(XdVcsHostingChangesProcessor, gitLabProcessor)).toList().map { it.xdId } })

        // from is in the demo project and to is in OTH, so the manager manages only the target.
        val (from, to) = generic().tree["id"].asText() to generic(other, "manager").tree["id"].asText()
        transactional { byId(XdVcsHostingChangesProcessor, from).let { p -> XdVcsChange.new { version = "m1"; processor = p; processors.add(p) } } }
        val merge = """{"${'$'}type":"MergeVcsChangesProcessorUserJob","processorFrom":{"id":"$from"},"processorTo":{"id":"$to"}}"""
        assertEquals(403, call("POST", jobs, merge, "manager").status)
        assertEquals(200, call("POST", jobs, merge).status)
        eventually { transactional { XdVcsChange.all().asSequence().firstOrNull { it.version == "m1" && it.processor?.xdId == to } } }
        transactional {
            assertEquals(1, MergeVcsChangesProcessorJobTypeAware().getJobsForEntity(byId(XdVcsHostingChangesProcessor, from)).size())
            assertTrue(MergeVcsChangesProcessorJobTypeAware().getJobsForEntity(byId(XdVcsHostingChangesProcessor, to)).isEmpty())
        }

        val hook = hookOf(to)
        assertEquals(403, call("POST", jobs, """{"${'$'}type":"UpdateVcsHooksUserJob"}""", "manager").status)
        assertEquals(200, call("POST", jobs, """{"${'$'}type":"UpdateVcsHooksUserJob"}""").status)
        // The hooks are recreated in the background, so the check waits until the id differs from
        // the one read before.
        eventually { hookOf(to)?.takeIf { it != hook } }
    }

    /**
     * Deleting the record that marks the refactoring applied makes runIfNotApplied run it again on
     * the data the test stored.
     */
    private fun XdRefactoring.runAgain() {
        transactional { XdAppliedRefactoring.filter { it.name == name }.toList().forEach { it.delete() } }
        runIfNotApplied()
        assertTrue(isApplied)
    }

    @Test
    fun `refactorings migrate data in its old shape once`() {
        // Writes values straight onto the entity, bypassing the typed properties, so data is
        // stored in its old shape.
        fun raw(entity: Entity, vararg values: Pair<String, Comparable<*>>) = values.forEach { (name, value) -> entity.setProperty(name, value) }
        val (ids, owner) = transactional {
            val gitLabServer = XdGitLabServer.new { url = "http://127.0.0.1:7" }
            // Each kind keeps its repository in old properties while path stays null, so the
            // migration has to build the path.
            val gitLab = seed(XdGitLabChangesProcessor, gitLabServer, null).also { raw(it.entity, "handle" to "grp/proj") }
            val github = seed(XdGitHubChangesProcessor, XdGitHubServer.all().first(), null).also { raw(it.entity, "repoOwnerName" to "o", "repoName" to "r") }
            val bitbucket = seed(XdBitBucketChangesProcessor, XdBitBucketCloudServer.all().first(), null).also { raw(it.entity, "repoOwnerName" to "own", "slug" to "s") }
            val hooked = XdGenericVcsChangesProcessor.new { server = XdGenericVcsChangesServer.get(); project = XdProject.all().first() }
            // Two processors share one path, each with one change: the later change (2000 ms) is
            // on kept and the earlier one (1000 ms) on duplicate.
            val (kept, duplicate) = listOf(2000L, 1000L).map { time ->
                seed(XdGitLabChangesProcessor, gitLabServer, "dup/x").also { p -> XdVcsChange.new { processor = p; processors.add(p); date = DateTime(time) } }
            }
            val user = XdUser.all().first()
            // Links the key and the user to each other as owner and key; the migration must leave
            // the user with no keys.
            XdApiKey.create().also { key -> key.entity.setLink("owner", user.entity); user.entity.addLink("apiKeys", key.entity) }
            listOf(gitLab, github, bitbucket, hooked, kept, duplicate).map { it.xdId } to user
        }
        // The hook id is stored as a number, and the migration must turn it into the string "42".
        transactional { byId(XdVcsHostingChangesProcessor, ids[3]).entity.setProperty("hookId", 42L) }
        // the processors stored so far get their paths in the old shape too; their hook ids are put back after
        val hooks = transactional {
            XdVcsHostingChangesProcessor.all().toList().filter { it.path != null }.onEach {
                // Appending "" supplies a second element when the path has no slash: "abc" gives
                // owner "abc" and name "", while "dup/x" gives "dup" and "x".
                val (owner, name) = it.path!!.split("/", limit = 2) + ""
                raw(it.entity, "handle" to it.path!!, "repoOwnerName" to owner, "repoName" to name, "slug" to name)
            }.associate { it.xdId to it.hookId }
        }
        listOf(RefactoringMigrateToRepositoryPath(), RefactoringMoveHookIdToString(), RefactoringSwitchApiKeyOwners(),
            ServiceLocator.getBean(RefactoringMergeSameGitlabChangesProcessors::class.java), RefactoringTryToSupportPullRequest()).forEach { it.runAgain() }
        // firstOrNull skips processors that the merge deleted.
        transactional { hooks.forEach { (id, hook) -> XdVcsHostingChangesProcessor.all().asSequence().firstOrNull { it.xdId == id }?.hookId = hook } }
        transactional {
            val (gitLab, github, bitbucket, hooked, kept) = ids.take(5).map { byId(XdVcsHostingChangesProcessor, it) }
            assertEquals(listOf("grp/proj", "o/r", "Own/s"), listOf(gitLab, github, bitbucket).map { it.path })
            assertNull(gitLab.entity.getProperty("handle"))
            assertEquals("42", hooked.hookId)
            assertFalse(owner.entity.getLinks("apiKeys").iterator().hasNext())
            // kept now holds both changes, and duplicate no longer exists.
            assertEquals(2, XdVcsChange.filterByMainProcessor(kept).size())
            assertTrue(XdVcsHostingChangesProcessor.all().asSequence().none { it.xdId == ids.last() })
            // hooked, which had a hook id, is marked old, while gitLab, which had none, stays
            // null.
            assertTrue(hooked.oldIntegration == true && gitLab.oldIntegration == null)
            XdVcsHostingChangesProcessor.all().toList().forEach { it.oldIntegration = null }
            assertEquals(3, listOf(XdGitHubServer, XdGitLabServer, XdBitBucketCloudServer).count { it.all().isNotEmpty })
        }
        assertTrue(RefactoringCreateDefaultHVCSServers().isApplied)
    }

    @Test
    fun `pull request support is added to ten old integrations a run, a failure marked`() {
        val scheduling = ServiceLocator.getBean(AddPullRequestsSupportScheduling::class.java)
        val ids = (1..10).map { generic().tree["id"].asText() }
        // one transaction a run, so that the background scheduler cannot run in between
        val all = transactional {
            // Exactly the ten new processors are marked old, and every other processor is marked
            // not old.
            XdVcsHostingChangesProcessor.all().toList().forEach { it.oldIntegration = it.xdId in ids }
            // An eleventh old processor sits on a server that answers only with errors, so its
            // migration fails.
            val failing = seed(XdGitLabChangesProcessor, XdGitLabServer.new { url = "http://127.0.0.1:${broken.address.port}" }).apply { oldIntegration = true }.xdId
            flush()
            // The first run handles ten of the eleven, which leaves exactly one with
            // migrationFailed still null.
            assertTrue(scheduling.shouldSchedule()); scheduling.execute()
            (ids + failing).also { all -> assertEquals(1, all.count { byId(XdVcsHostingChangesProcessor, it).migrationFailed == null }) }
        }
        transactional {
            // The second run handles the last one, and after it nothing is left to schedule.
            scheduling.execute(); assertFalse(scheduling.shouldSchedule())
            // The ten generic processors succeed, and the one on the broken server is marked
            // failed.
            assertEquals(List(10) { false } + true, all.map { byId(XdVcsHostingChangesProcessor, it).migrationFailed })
        }
    }
}
