/*
 * Holds one commit's id, message, people, changed-file lists and timestamp; id, message and
 * timestamp are lateinit.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

open class GogsCommit {
  lateinit var id: String
  lateinit var message: String
  var author: GogsCommitter? = null
  var committer: GogsCommitter? = null
  var added: List<String>? = null
  var modified: List<String>? = null
  var removed: List<String>? = null
  lateinit var timestamp: String

  /**
   * Returns id, so it throws while id is unset.
   */
  open val sha: String get() = id
}
