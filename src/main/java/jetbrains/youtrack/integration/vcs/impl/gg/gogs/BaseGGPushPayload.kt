/*
 * Generic push webhook payload: the pushed ref, its commits and the repository, each lateinit and
 * required before use.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs

import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsCommit
import jetbrains.youtrack.integration.vcs.impl.gg.gogs.api.GogsRepository

open class BaseGGPushPayload<C : GogsCommit, R : GogsRepository> {
  lateinit var ref: String
  lateinit var commits: List<C>
  lateinit var repository: R
}
