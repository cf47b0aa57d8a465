/*
 * Connects a VCS hosting to issue processing: it manages the hosting's webhook, imports pull
 * requests and commits, decides whether commit commands apply to an issue, and finds a server base
 * URL from a repository URL. Subclasses supply the REST client through rest(), plus urlProvider,
 * queryAll and optionally newImporter and tryExtractCredentials. Every hosting call goes through
 * rest(processor), so the client always works on the processor's own stored state. runImport wraps
 * importData in a temporary superuser principal, with the rule engine and issue listeners turned
 * off. extractServerURL probes shorter and shorter URL prefixes through isBaseUrl until the
 * hosting answers.
 */
package jetbrains.youtrack.integration.vcs.impl

import java.net.URI

import javax.ws.rs.BadRequestException

import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.Localization
import jetbrains.youtrack.integration.vcs.persistence.XdVcsChangesProcessingOption
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor
import jetbrains.youtrack.security.SecretGenerationRegistrationHandler

import kotlinx.dnq.query.XdQuery

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

abstract class VcsHostingService<PROCESSOR : XdVcsHostingChangesProcessor, CLIENT : VcsRestClient<PROCESSOR,*>> :
  AbstractVcsService<PROCESSOR>(), VcsWebHooksFacade<PROCESSOR> {

  @Autowired
  private lateinit var ruleEngine: RuleEngine

  @Autowired
  @Qualifier("systemApplyEventMarker")
  private lateinit var systemApplyMarker: EventMarker

  private fun generateSafeToken() = SecretGenerationRegistrationHandler.newSecret()

  abstract val urlProvider: AbstractVcsHostingUrlProvider<PROCESSOR>

  override fun createHook(processor: PROCESSOR) {
    processor.logInfo("Creating hook")
    // The secret is stored on the processor before rest(processor) is called, so the client, which
    // is given the processor, can read it when it registers the hook.
    processor.secret = generateSafeToken()
    try {
      processor.hookId = rest(processor).createHook()
    } catch (e: Throwable) {
      processor.logException(e, "Failed to create hook", true, true)
      throw e
    }
  }

  override fun deleteHook(processor: PROCESSOR, credentials: CredentialsDTO) {
    processor.logInfo("Deleting hook")
    try {
      rest(processor).deleteHook(credentials)
    } catch (e: Exception) {
      vcsCommonService.logException(processor, e, "Failed to delete hook", false, false)
    }
  }

  override fun addPullRequestSupport(processor: PROCESSOR, importData: Boolean) {
    processor.logInfo("Add support of pull request to web-hook")
    rest(processor).updateWebhook(processor.credentials)
    if (importData) {
      // Passing true imports only pull requests, because commits are handled by the existing hook
      // setup.
      runImport(processor, true)
    }
  }

  protected open fun importData(processor: PROCESSOR, onlyPullRequests: Boolean) {
    val importer = newImporter(processor)
    importer.importPullRequests()
    // Pull requests are always imported first; commits follow only when onlyPullRequests is false.
    if (!onlyPullRequests) {
      importer.importCommits()
    }
  }

  /**
   * The default importer is NotImplementedImporter, so importing does nothing useful unless a
   * subclass overrides this.
   */
  open fun newImporter(processor: PROCESSOR): VcsDataImporter = NotImplementedImporter

  override fun runImport(processor: PROCESSOR, onlyPullRequests: Boolean) {
    processor.logInfo("Start to importing commits and pull requests")
    // For the whole import, rules and issue event listeners are off and changes carry the system
    // apply marker.
    runWith(ruleEngineDisabled, systemApplyMarker, eventIssueListenerDisabled) {
      try {
        processor.correspondingSuperUser().also {
          try {
            principalManager.setTemporaryServerPrincipal(it)
            importData(processor, onlyPullRequests)
          } finally {
            principalManager.unsetTemporaryServerPrincipal()
          }
        }
      } catch (e: Exception) {
        processor.logException(e, "error syncing pull requests", false, false)
      }
    }
  }

  override fun ping(processor: PROCESSOR) {
    rest(processor).ping()
  }

  open fun consume(processor: PROCESSOR, payload: Any) {}

  open fun isBaseUrl(processor: PROCESSOR, baseUrl: String, credentials: CredentialsDTO, storageEntry: XdStorageEntry?) =
    rest(processor).isBaseUrl(baseUrl, credentials, storageEntry)

  abstract fun rest(processor: PROCESSOR): CLIENT

  /**
   * An unrelated issue gets commands only with ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS; a
   * related one also accepts ATTACH_AND_APPLY_COMMANDS; any other option returns false.
   */
  override fun shouldApplyCommand(issue: XdIssue, processor: PROCESSOR): Boolean {
    val isRelated = processor.isRelatedFor(issue)
    return processor.changesProcessingOption.let { option ->
      if (!isRelated) option == XdVcsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
      else option == XdVcsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS ||
          option == XdVcsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
    }
  }

  /**
   * Tries to extract credentials
   */
  open fun tryExtractCredentials(processor: PROCESSOR, serverURL: String): CredentialsDTO? = null

  /**
   * Tries to extract server base url from vcshost url
   * @param vcsHostingURL - url of the vcs hosting
   * @param processor - current processor
   * @param credsGetter - function that obtains credentials
   *  if they can't be extracted
   *  @return [String] - extracted server base url
   */
  fun extractServerURL(
    vcsHostingURL: String,
    processor: PROCESSOR,
    storageEntry: XdStorageEntry?,
    credsGetter: () -> CredentialsDTO?
  ): String {
    // Both an unparsable URL and one without scheme or host are rejected with the same localized
    // bad-request error.
    val validURI = try {
      URI(vcsHostingURL)
    } catch (e: Exception) {
      throw LocalizedBadRequestException(Localization.incorrectURL, vcsHostingURL)
    }
    if (validURI.scheme == null || validURI.host == null) {
      throw LocalizedBadRequestException(Localization.incorrectURL, vcsHostingURL)
    }
    val url = extractFromURI(validURI)

    // trying to guess server address - probably it is multilevel path and latest is context?
    val path = validURI.path.removePrefix("/").removeSuffix("/")
    val contextCount = path.split("/").size
    if (contextCount > 2) {
      val baseUrls: MutableList<String> = mutableListOf(url)
      logger.info("No base url of server provided, and there is more than 2 paths in url. Trying to guess server's base url")
      path.split("/").take(contextCount - 2).forEach {
        baseUrls.add(baseUrls.last() + "/" + it)
      }

      for (baseUrl in baseUrls) {
        logger.info("Trying $baseUrl...")
        // Credentials are fetched again for each candidate; if neither source gives any, a plain
        // BadRequestException stops the probing.
        val creds = tryExtractCredentials(processor, baseUrl) ?: credsGetter() ?: throw BadRequestException()
        if (isBaseUrl(processor, baseUrl, creds, storageEntry)) {
          logger.info("Success")
          return baseUrl
        }
        logger.info("$baseUrl not responding")
      }
    }
    // This fallback is used when the path has at most two segments or when no candidate answers.
    return url
  }

  protected open fun extractFromURI(uri: URI): String {
    val portSuffix = if (uri.port == -1 || uri.port == 80 || uri.port == 443 && uri.scheme == "https")
      ""
    else
      ":" + uri.port
    return (uri.scheme.takeIf { it != "ssh" } ?: "https") + "://" + uri.host + portSuffix
  }

  abstract val queryAll: XdQuery<PROCESSOR>
}

/**
 * A null or blank branch gives "", and line breaks become "|", so "main\ndev" yields "main|dev".
 */
val XdVcsHostingChangesProcessor.oneLineBranchSpec: String
  get() {
    val branch = branch
    if (branch.isNullOrBlank())
      return ""
    return branch!!.replace("\n", "|")
  }
