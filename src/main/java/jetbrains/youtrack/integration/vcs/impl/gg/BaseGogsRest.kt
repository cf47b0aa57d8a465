/*
 * Implements the REST calls shared by Gogs-style hosting: deleting, creating and updating the
 * webhook, pinging the repository and looking up a single commit. Every request starts from one
 * web target rooted at the server URL plus /api/v1 and passes through withAuth, which adds a token
 * Authorization header. Subclasses supply the classes used to deserialize replies, the commit
 * path, the callback URL and the hook payload. This keeps the request flow here independent of
 * which API variant is in use.
 */
package jetbrains.youtrack.integration.vcs.impl.gg

import java.text.SimpleDateFormat
import java.util.ArrayList

import javax.ws.rs.client.Entity
import javax.ws.rs.client.Invocation
import javax.ws.rs.client.WebTarget

import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.buildWebTarget
import jetbrains.youtrack.integration.vcs.impl.findCommit
import jetbrains.youtrack.integration.vcs.impl.getStandardHeaders
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsBranch
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommit
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommitResponse
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsHook
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

abstract class BaseGogsRest<P : XdGogsChangesProcessor, COMMIT : GogsCommit>(processor: P) : VcsRestClient<P, COMMIT>(processor) {

    /**
     * Created on first use without locking; url and sslKey are read at that moment.
     */
    protected val wr: WebTarget by lazy(LazyThreadSafetyMode.NONE) {
        buildWebTarget("$url/api/v1", sslKey)
    }

    abstract val hooksResponse: Class<out ArrayList<out GogsHook>>

    abstract val hookClass: Class<out GogsHook>

    abstract val commitClass: Class<out GogsCommitResponse<out COMMIT>>

    abstract val branchesClass: Class<out ArrayList<out GogsBranch>>

    override fun deleteHook(creds: CredentialsDTO) {
        processor.logInfo("Deleting a hook")
        val target = wr.path("/repos/${processor.path}/hooks/${processor.hookId}")
        // Deletion authenticates with the token from the passed credentials, not the processor's
        // own token, and a null token throws before any request is sent.
        val token = creds.token!!
        target.withAuth(token).executeDelete()
    }

    abstract fun commitPath(changesProcessor: P, hash: String): String

    /**
     * A processor without a path is passed on as an empty string.
     */
    override fun findCommit(hash: String): COMMIT? = findCommit(processor.path ?: "", hash) {
        val target = wr.path(commitPath(processor, hash))
        @Suppress("UNCHECKED_CAST")
        val response = target.withAuth().executeGet(commitClass) as GogsCommitResponse<out COMMIT>
        // Copies the response's sha into the commit id so the returned commit carries its hash.
        response.commit.id = response.sha
        // Prefer the author date, then the committer date, then the current time
        response.commit.timestamp = response.commit.author?.date
                ?: response.commit.committer?.date
                ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").format(System.currentTimeMillis())
        response.commit
    }

    override fun ping() {
        val target = wr.path("/repos/${processor.path}/hooks")
        // Only checks that the hooks listing can be fetched with the current token; the reply is
        // discarded.
        target.withAuth().executeGet(hooksResponse)
    }

    override fun createHook(): String {
        val target = wr.path("/repos/${processor.path}/hooks")
        val streamUrl = callbackUrl()
        val payload = createHooksPayload(streamUrl, processor.secret)
        val response = target.withAuth().executePost(Entity.json(payload), hookClass)
        // Returns the id of the created hook; a reply without an id throws.
        return response.id!!
    }

    protected abstract fun callbackUrl(): String

    protected abstract fun createHooksPayload(callbackUrl: String? = null, secret: String? = null): GogsHook

    override fun updateWebhook(creds: CredentialsDTO) {
        val target = wr.path("/repos/${processor.path}/hooks/${processor.hookId}")
        // The payload is built with neither a callback URL nor a secret.
        val payload = createHooksPayload(null)
        target.withAuth().executePatch(Entity.json(payload), hookClass)
    }

    /**
     * The token defaults to the processor's token, so only deleteHook overrides it.
     */
    protected fun WebTarget.withAuth(token: String? = processor.token): Invocation.Builder =
            getStandardHeaders()
                    .header("Authorization", "token $token")
}
