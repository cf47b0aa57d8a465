package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO

/**
 * Finds one commit of the processor's repository on its server by version, as a change.
 */
interface CommitLookup<COMMIT> {
    fun findCommit(version: String): CommonChangeDTO?
}
