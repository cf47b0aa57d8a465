/*
 * Wraps one commit of type C with its sha; both are lateinit.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

open class GogsCommitResponse<C: GogsCommit> {
  lateinit var commit: C
  lateinit var sha: String
}
