// Replacement hosting servers, the plumbing they share: an in-memory model of users, repositories,
// branches, commits, pull requests and webhooks, and a small HTTP server on a loopback port whose
// routes each kind (GitHub, GitLab, Bitbucket, Gitea, Gogs, Space) declares from its own API.
package jetbrains.youtrack.replacement

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import mu.KLogging
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

class User(val id: Long, val login: String, val name: String, val email: String?)

class Commit(val sha: String, val message: String, val author: User, val date: Long, val parents: List<String>)

class PullRequest(val id: Long, val number: Long, var title: String, var description: String, val source: String,
                  val target: String, val author: User, var state: String = "open", val created: Long = System.currentTimeMillis())

class Hook(val id: Long, var url: String, var events: List<String>, var secret: String?, var active: Boolean = true,
           val body: JsonNode? = null)

class Repository(val id: Long, val owner: String, val name: String, var defaultBranch: String = "main") {
    val fullName get() = "$owner/$name"
    val branches = LinkedHashMap<String, String>()
    val commits = LinkedHashMap<String, Commit>()
    val pullRequests = mutableListOf<PullRequest>()
    val hooks = mutableListOf<Hook>()

    /** Adds a commit on top of [branch], creating the branch from the default one when new. */
    fun commit(branch: String, message: String, author: User, date: Long = System.currentTimeMillis()): Commit {
        val parent = branches[branch] ?: branches[defaultBranch]
        // The sha is a SHA-1 of the repository name, branch, message, commit count and date, not
        // the hash of a git commit object as a real server computes it, so it matches no real
        // repository.
        val sha = sha1("$fullName/$branch/$message/${commits.size}/$date")
        // A commit gets at most one parent, so no merge commits arise here, unlike a real
        // repository.
        return Commit(sha, message, author, date, listOfNotNull(parent)).also { commits[sha] = it; branches[branch] = sha }
    }

    /** The commits reachable from [ref] (a branch or a sha), newest first. */
    fun log(ref: String): List<Commit> {
        val result = mutableListOf<Commit>()
        val seen = HashSet<String>()
        val queue = ArrayDeque(listOfNotNull(branches[ref] ?: commits[ref]?.sha))
        while (queue.isNotEmpty()) {
            val commit = commits[queue.removeFirst()] ?: continue
            if (seen.add(commit.sha)) { result.add(commit); queue.addAll(commit.parents) }
        }
        return result.sortedByDescending { it.date }
    }

    /** The commits reachable from [to] and not from [from]. */
    fun range(from: String, to: String) = log(from).map { it.sha }.toSet().let { old -> log(to).filter { it.sha !in old } }

    /** The branches whose history holds the commit. */
    fun branchesOf(sha: String) = branches.keys.filter { branch -> log(branch).any { it.sha == sha } }
}

/** What a replacement server holds. */
class HostingState {
    private val ids = AtomicLong(1)
    fun nextId() = ids.getAndIncrement()
    val users = mutableListOf<User>()
    val repositories = mutableListOf<Repository>()
    /** Tokens (or login:password pairs) accepted, each mapped to its user. */
    val tokens = LinkedHashMap<String, User>()

    fun user(login: String, email: String? = "$login@localhost") =
        users.firstOrNull { it.login == login } ?: User(nextId(), login, login.replaceFirstChar { it.uppercase() }, email).also { users.add(it) }

    fun repository(fullName: String) = repositories.firstOrNull { it.fullName.equals(fullName, true) }
        ?: fullName.split("/", limit = 2).let { (owner, name) -> Repository(nextId(), owner, name).also { repositories.add(it) } }

    fun findRepository(fullName: String) = repositories.firstOrNull { it.fullName.equals(fullName, true) }
}

class Call(val method: String, val path: String, val params: Map<String, String>, val query: Map<String, String>,
           val headers: Map<String, String>, val body: String) {
    operator fun get(name: String) = params[name] ?: query[name]
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
    val json: JsonNode get() = HostingServer.json.readTree(body.ifEmpty { "{}" })
}

class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

class HttpError(val status: Int, message: String) : RuntimeException(message)

/** A replacement server of one kind: routes over the shared state, served on 127.0.0.1. */
abstract class HostingServer(val kind: String) {
    companion object : KLogging() {
        val json = ObjectMapper()

        /** Every replacement (a subclass with a no-argument constructor in this package), by kind. */
        val kinds: Map<String, HostingServer> by lazy {
            ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AssignableTypeFilter(HostingServer::class.java)) }
                .findCandidateComponents("jetbrains.youtrack.replacement")
                .map { Class.forName(it.beanClassName).getConstructor().newInstance() as HostingServer }.associateBy { it.kind }
        }
    }

    val state = HostingState()
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Reply)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    val port get() = server!!.address.port
    val url get() = "http://127.0.0.1:$port"

    /** Declares a route; `{name}` matches one path segment, `{name...}` the rest of the path. */
    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)(\\.\\.\\.)?}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.replace(Regex("\\{\\w+\\.\\.\\.}"), "(.+)").replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes.add(Route(method, regex, names, handler))
    }

    /** The user a request authenticates as, or null; checked before every route. */
    abstract fun authenticate(call: Call): User?

    fun start(port: Int = 0): HostingServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        logger.info { "$kind replacement serving $url" }
        return this
    }

    fun stop() = server?.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        val uri = exchange.requestURI
        val query = uri.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            synchronized(state) { dispatch(exchange.requestMethod, uri.rawPath, query, exchange.requestHeaders.mapValues { it.value.first() }, body) }
        } catch (e: HttpError) {
            Reply(e.status, mapOf("message" to e.message))
        }
        logger.info { "$kind ${exchange.requestMethod} ${uri} -> ${reply.status}" }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = when (val b = reply.body) { null -> ByteArray(0); is String -> b.toByteArray(); else -> json.writeValueAsBytes(b) }
        if (bytes.isNotEmpty() && !exchange.responseHeaders.containsKey("Content-Type")) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun dispatch(method: String, path: String, query: Map<String, String>, headers: Map<String, String>, body: String): Reply {
        for (route in routes) {
            val match = route.pattern.matchEntire(path) ?: continue
            if (route.method != method) continue
            val params = route.names.zip(match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            val call = Call(method, path, params, query, headers, body)
            // Every route refuses a request without a known token, unlike GitHub, GitLab and
            // Gitea, which answer anonymous reads of public projects.
            if (authenticate(call) == null) return Reply(401, mapOf("message" to "Bad credentials"))
            return route.handler(call)
        }
        return Reply(404, mapOf("message" to "Not Found"))
    }
}

fun sha1(text: String): String = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Starts the replacement of kind -Dkind on port -Dport, with a repository -Drepo (owner/repo) holding two commits. */
fun main() {
    val kind = System.getProperty("kind") ?: error("Set -Dkind to one of ${HostingServer.kinds.keys}")
    val server = HostingServer.kinds[kind] ?: error("Unknown kind $kind; known: ${HostingServer.kinds.keys}")
    val owner = server.state.user(System.getProperty("login", "owner"))
    server.state.tokens[System.getProperty("token", "token")] = owner
    server.state.repository(System.getProperty("repo", "owner/repo")).apply {
        commit(defaultBranch, "Initial commit", owner)
        commit(defaultBranch, "Fix DEMO-1", owner)
    }
    server.start(System.getProperty("port", "0").toInt())
}
