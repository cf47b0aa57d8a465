/*
 * Starts the server once on a free local port and sends JSON HTTP calls to its /api paths,
 * returning the status and the body. Reading port, through projectId or call, is what starts the
 * server. eventually polls a check until it returns non-null.
 */
package jetbrains.youtrack.integration.vcs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.start.start
import kotlinx.dnq.query.first
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** The module running once in this JVM through the start, and HTTP calls to it. */
object TestServer {
    /**
     * Port 0 lets the OS pick a free port. The socket is closed before start(it) binds that port,
     * and the lazy block runs only on the first read.
     */
    val port: Int by lazy { ServerSocket(0).use { it.localPort }.also { start(it) } }
    private val client = HttpClient.newHttpClient()
    val json = ObjectMapper()

    /**
     * port.let forces the server start before the store is read in a transaction.
     */
    val projectId: String get() = port.let { transactional { XdProject.all().first().xdId } }

    class Answer(val status: Int, val body: String) {
        val tree: JsonNode get() = json.readTree(body)
    }

    fun call(method: String, path: String, body: String? = null, user: String? = "admin", headers: Map<String, String> = emptyMap()): Answer {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // A null user sends no Authorization header. Otherwise the login is also the password,
        // e.g. "admin:admin" Base64-encoded.
        user?.let { request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:$it".toByteArray())) }
        headers.forEach { (name, value) -> request.header(name, value) }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), response.body())
    }

    /** Waits for the background job processor to produce what [check] looks for. */
    fun <T> eventually(check: () -> T?): T {
        // Up to 100 tries, 100 ms apart, is about 10 s. The return inside the lambda leaves
        // eventually at the first non-null result.
        repeat(100) { check()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("not done in 10 s")
    }
}
