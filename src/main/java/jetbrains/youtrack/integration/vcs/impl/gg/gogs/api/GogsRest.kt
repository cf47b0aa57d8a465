/*
 * Supplies the Gogs-specific parts of the shared REST client: response classes for decoding, the
 * webhook creation body, the callback address, the commit path and a check that a URL is a Gogs
 * API root.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

import javax.ws.rs.core.Response

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.buildWebTarget
import jetbrains.youtrack.integration.vcs.impl.gg.BaseGogsRest
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor

open class GogsRest(processor: XdGogsChangesProcessor)
  : BaseGogsRest<XdGogsChangesProcessor, GogsCommit>(processor) {

  override val hooksResponse: Class<GogsHooksResponse> = GogsHooksResponse::class.java

  override val commitClass: Class<GogsCommitResponse<*>> = GogsCommitResponse::class.java
  override val branchesClass: Class<GogsBranches> = GogsBranches::class.java
  override val hookClass: Class<GogsHook> = GogsHook::class.java

  /**
   * Subscribes to push and pull_request events; with no callback URL the config is null, and a
   * null secret becomes an empty string.
   */
  override fun createHooksPayload(callbackUrl: String?, secret: String?): GogsHook {
    return GogsHook("gogs", listOf("push", "pull_request"),
      true, if(callbackUrl == null) null else GogsHookConfig(callbackUrl, secret ?: ""), null)
  }

  /**
   * The address ends with this processor's id, e.g. landingUrl plus /api/vcsHooksReceiver/gogs/abc
   * for id abc.
   */
  override fun callbackUrl():String {
    return VcsRestClient.landingUrl + "/api/vcsHooksReceiver/gogs/" + processor.xdId
  }

  override fun commitPath(changesProcessor: XdGogsChangesProcessor, hash: String) : String {
    // path is inserted as is, e.g. owner/repo and hash h give /repos/owner/repo/commits/h.
    return "/repos/${changesProcessor.path}/commits/$hash"
  }

  override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
    // Probes repos/search with limit 0 under /api/v1; only status 200 counts as a match, and any
    // thrown error gives false.
    val testUri = buildWebTarget("$url/api/v1", sslKey).path("repos/search").queryParam("limit", "0")
    return try {
      val testResponse = testUri.withAuth(creds.token).executeGet(Response::class.java)
      testResponse.status == 200
    } catch (t: Throwable) {
      false
    }
  }
}
