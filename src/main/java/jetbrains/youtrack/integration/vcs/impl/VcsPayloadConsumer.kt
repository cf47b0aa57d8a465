/*
 * A consumer bound to one processor and its hosting service that handles incoming payloads of one
 * type.
 */
package jetbrains.youtrack.integration.vcs.impl

import jetbrains.youtrack.integration.vcs.persistence.XdVcsHostingChangesProcessor

interface VcsPayloadConsumer<PROCESSOR : XdVcsHostingChangesProcessor, in PAYLOAD> {
  val vcsService: VcsHostingService<PROCESSOR, out VcsRestClient<PROCESSOR, *>>

  val processor: PROCESSOR

  fun consume(payload: PAYLOAD)

  /**
   * A null branch gives "", otherwise "main" becomes "refs/heads/main".
   */
  fun String?.asGitBranch(): String {
    this ?: return ""
    return "refs/heads/$this"
  }
}
