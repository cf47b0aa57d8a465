/*
 * Commit-set review record; its className matches its registered subtype name.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class CommitSetReviewRecord : CodeReviewRecord() {
  override val className: String = "CommitSetReviewRecord"
}
