/*
 * Talks to a Gitea server's REST API for one changes processor. It supplies the response classes
 * and hook payload that the shared Gogs-style base uses, registers a push and pull-request webhook
 * that calls back to this server, and checks whether a URL hosts the API. It also pages through
 * open pull requests and branch commits. Requests go through the base's `wr` target under the
 * processor's repository path. Errors while paging are logged to the processor rather than thrown.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.api

import javax.ws.rs.ClientErrorException
import javax.ws.rs.client.Entity
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.AbstractVcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.buildWebTarget
import jetbrains.youtrack.integration.vcs.impl.gg.BaseGogsRest
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor

class GiteaRest(processor: XdGiteaChangesProcessor) : BaseGogsRest<XdGiteaChangesProcessor, GiteaCommit>(processor) {

  override val hooksResponse: Class<GiteaHooksResponse>
    get() = GiteaHooksResponse::class.java

  override val commitClass: Class<GiteaCommitResponse>
    get() = GiteaCommitResponse::class.java

  override val branchesClass: Class<GiteaBranches>
    get() = GiteaBranches::class.java

  override val hookClass: Class<GiteaHook>
    get() = GiteaHook::class.java

  /**
   * With a null callback URL the hook has no config. A null secret becomes an empty string inside
   * the config but stays null at the top level.
   */
  override fun createHooksPayload(callbackUrl: String?, secret: String?): GiteaHook {
    return GiteaHook(
      "gitea",
      listOf("push", "pull_request"),
      true,
      callbackUrl?.let { GiteaHookConfig(callbackUrl, secret = secret ?: "") },
      secret = secret)
  }

  override fun callbackUrl(): String {
    // The processor's id ends the path so each incoming hook call can be matched to its processor.
    return VcsRestClient.landingUrl + "/api/vcsHooksReceiver/gitea/" + processor.xdId
  }

  override fun commitPath(changesProcessor: XdGiteaChangesProcessor, hash: String): String {
    return "/repos/" + changesProcessor.path + "/git/commits/" + hash
  }

  override fun createHook(): String {
    val target = wr.path("/repos/" + processor.path + "/hooks")
    val callbackUrl = callbackUrl()
    var request = createHooksPayload(callbackUrl, processor.secret)

    var response = target.withAuth(processor.token).executePost(Entity.json(request), Response::class.java)
    // On 422 the same payload is retried once with type "gogs". The first response is closed
    // before the variable is reused.
    if (response.status == 422) {
      // in very old gitea versions we have no such type , but it's fully compatible with Gogs
      processor.logInfo("Seems to be very old gitea version. Trying to create hook as if it was Gogs server.")
      request.type = "gogs"
      response.close()
      response = target.withAuth(processor.token).executePost(Entity.json(request), Response::class.java)
    }
    if (response.statusInfo.family == Response.Status.Family.SUCCESSFUL) {
      // The non-null assertion throws if the server's success body carries no hook id.
      return response.readEntity<GiteaHook>(hookClass).id!!
    } else if (response.mediaType == MediaType.APPLICATION_JSON_TYPE) {
      // Uses the message from a JSON error body; if that body cannot be parsed, a plain status
      // error is thrown instead.
      throw ClientErrorException(
        runCatching { response.readEntity(GiteaError::class.java) }.getOrElse {
          throw ClientErrorException(response.status)
        }.message, response.status)
    } else {
      throw ClientErrorException(response.status)
    }
  }

  override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
    // Probes the version endpoint. Any exception or non-200 status gives false.
    val target = buildWebTarget("$url/api/v1", sslKey).path("version")
    return runCatching {
      target.withAuth(creds.token).executeGet(Response::class.java).status == 200
    }.getOrDefault(false)
  }

  val branches: GiteaBranches
    get() {
      val target = wr.path("/repos/" + processor.path + "/branches")
      return target.withAuth().get<GiteaBranches>(GiteaBranches::class.java)
    }

  /**
   * Pages are requested only as the sequence is consumed. A failure logs the error and ends the
   * sequence, so callers may get partial results.
   */
  fun getOpenPullRequests(): Sequence<GiteaPullRequest> = sequence {
    val pageSize = 100
    var page = 1
    try {
      // Stops after a short page. For example, pages of 100, 100 and 37 take three requests, while
      // exactly 200 items take a third, empty request.
      do {
        val pullRequests: List<GiteaPullRequest> = wr.path("/repos/" + processor.path + "/pulls")
          .queryParam("state", "open")
          .queryParam("page", page)
          .queryParam("limit", pageSize).withAuth().get(object : GenericType<List<GiteaPullRequest>>() {})
        yieldAll(pullRequests)
        page++
      } while (pullRequests.isNotEmpty() && pullRequests.size >= pageSize)
    } catch (e: Exception) {
      processor.logException(e, "failed to get pull requests", false, false)
    }
  }

  /**
   * Calls `action` once per page of commits, not once per commit.
   */
  fun loadCommitsFromBranch(branch: String, action: (List<GiteaCommit>) -> Unit) {
    var page = 1
    val pageSize = 100
    try {
      do {
        processor.logInfo("Loading page $page of commits for branch $branch")
        val commits: List<GiteaCommitResponse> =
          wr.path("/repos/" + processor.path + "/commits")
            .queryParam("state", "open")
            .queryParam("page", page)
            .queryParam("limit", pageSize)
            .queryParam("sha", branch).withAuth().get(object : GenericType<List<GiteaCommitResponse>>() {})
        action(commits.map { commitWrapper ->
          commitWrapper.commit.also {
            it.id = commitWrapper.sha
            it.timestamp = commitWrapper.created
          }
        })
        page++
      } while (commits.isNotEmpty() && commits.size >= pageSize)
    } catch (e: AbstractVcsDataImporter.StopImportException) {
      // Rethrown so an action can abort the whole import. Any other exception is logged and ends
      // loading quietly.
      throw e
    } catch (e: Exception) {
      processor.logException(e, "failed to get commits", false, false)
    }
  }

}
