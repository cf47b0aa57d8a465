/*
 * A REST client for the generic integration that makes no remote calls. Creating a hook only
 * returns a random UUID string, and deleting a hook or pinging does nothing. Commit lookup always
 * returns null, and every URL is accepted as a base URL.
 */
package jetbrains.youtrack.integration.vcs.impl.generic

import java.util.UUID

import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.impl.VcsRestClient
import jetbrains.youtrack.integration.vcs.impl.generic.api.GenericServerCommit
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor

class SimpleNOPVcsRest(processor: XdGenericVcsChangesProcessor) : VcsRestClient<XdGenericVcsChangesProcessor, GenericServerCommit>(processor) {
  override fun createHook(): String {
    return UUID.randomUUID().toString()
  }

  override fun deleteHook(creds: CredentialsDTO) {

  }

  override fun findCommit(hash: String): GenericServerCommit? {
    return null
  }

  override fun ping() {

  }

  override fun isBaseUrl(url: String, creds: CredentialsDTO, sslKey: XdStorageEntry?): Boolean {
    return true
  }
}
