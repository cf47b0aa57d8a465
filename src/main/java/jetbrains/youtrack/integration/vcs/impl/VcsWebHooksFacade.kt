package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.vcs.CredentialsDTO
import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

/**
 * Webhook and import operations for one hosting type, each taking that type's processor.
 */
interface VcsWebHooksFacade<PROCESSOR : XdVcsHostingChangesProcessor> {
    fun ping(processor: PROCESSOR)
    fun createHook(processor: PROCESSOR)
    fun deleteHook(processor: PROCESSOR, credentials: CredentialsDTO)
    fun addPullRequestSupport(processor: PROCESSOR, importData: Boolean = true)
    fun runImport(processor: PROCESSOR, onlyPullRequests: Boolean)
}
