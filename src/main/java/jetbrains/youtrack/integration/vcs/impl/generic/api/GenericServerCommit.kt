package jetbrains.youtrack.integration.vcs.impl.generic.api

/**
 * One pushed commit; date defaults to object creation time, epoch milliseconds.
 */
open class GenericServerCommit {
  public lateinit var version: String
  public var date = System.currentTimeMillis()
  public lateinit var user: GenericUser
  public var comment: String? = null
}
