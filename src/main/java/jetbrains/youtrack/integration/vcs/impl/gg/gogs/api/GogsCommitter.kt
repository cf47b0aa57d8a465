package jetbrains.youtrack.integration.vcs.impl.gg.gogs.api

/**
 * Author or committer of a commit. A push gives name, email and username; the commits API gives
 * name, email and date. Whatever the JSON lacks stays null.
 */
open class GogsCommitter {
  var name: String? = null
  var email: String? = null
  var username: String? = null
  var date: String? = null
}
