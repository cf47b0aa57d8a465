/*
 * Tests the generic VCS receiver, which needs no hosting server: a processor made over the admin
 * API gets a simpleAuthHeader, and a push is accepted only when its X-YT-Simple-Signature header
 * carries that value after "sha=". The test also checks that a deprecated endpoint answers 418 and
 * that the processor API refuses users who are not administrators.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.TestServer.call
import jetbrains.youtrack.integration.vcs.TestServer.eventually
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GenericVcsTest {
    private val processors = "admin/integrations/vcsHostingProcessors"

    /**
     * Returns the JSON tree, so the tests can read both the id and the generated simpleAuthHeader
     * from the answer.
     */
    private fun createProcessor(path: String, more: String = "") =
        call("POST", processors, """{"${'$'}type":"GenericVcsChangesProcessor","project":{"id":"${TestServer.projectId}"},"url":"$path"$more}""").tree

    @Test
    fun `a generic push is stored as changes`() {
        val processor = createProcessor("generic-push")
        val hook = "vcsHooksReceiver/generic/${processor["id"].asText()}"
        val push = """{"branch":"main","commits":[{"version":"a1b2c3","user":{"userName":"user","email":"user@localhost"},"comment":"Fix DEMO-1"}]}"""

        // A header with a value other than the processor's simpleAuthHeader is refused with 401
        // before anything is stored.
        assertEquals(401, call("POST", hook, push, null, mapOf("X-YT-Simple-Signature" to "sha=wrong")).status)
        val secret = processor["simpleAuthHeader"].asText()
        assertEquals(204, call("POST", hook, push, null, mapOf("X-YT-Simple-Signature" to "sha=$secret")).status)

        // The commit's userName "user" is matched to the login "user", and branch and comment are
        // stored as sent.
        val change = eventually { transactional { XdVcsChange.all().asSequence().firstOrNull { it.version == "a1b2c3" }?.let { Triple(it.user?.login, it.branch, it.comment) } } }
        assertEquals(Triple("user", "main", "Fix DEMO-1"), change)
    }

    @Test
    fun `the deprecated space endpoint answers 418`() {
        assertEquals(418, call("POST", "vcsHooksReceiver/space/1", "{}", null).status)
    }

    @Test
    fun `processors are managed by administrators and refused to others`() {
        // The named argument user = "user" sends the call as that user, who is not an
        // administrator, so the call gets 403.
        assertEquals(403, call("GET", processors, user = "user").status)
        // A simpleAuthHeader given at creation is kept as it is instead of being generated.
        val id = createProcessor("generic-admin", ""","enabled":false,"simpleAuthHeader":"given"""")["id"].asText()
        assertEquals("given", call("GET", "$processors/$id").tree["simpleAuthHeader"].asText())
        assertEquals(403, call("POST", "$processors/$id", """{"simpleAuthHeader":"x"}""", "user").status)

        // Sent as the default caller, with the $type field, so that the new secret is stored.
        call("POST", "$processors/$id", """{"${'$'}type":"GenericVcsChangesProcessor","simpleAuthHeader":"new-secret"}""")
        assertEquals("new-secret", call("GET", "$processors/$id").tree["simpleAuthHeader"].asText())
        assertEquals(204, call("DELETE", "$processors/$id").status)
        // After the delete the processor is gone, and reading it gives 404.
        assertEquals(404, call("GET", "$processors/$id").status)
    }
}
