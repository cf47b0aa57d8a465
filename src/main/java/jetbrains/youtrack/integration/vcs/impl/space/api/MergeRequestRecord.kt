/*
 * Merge request review record; its className matches its registered subtype name.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

class MergeRequestRecord : CodeReviewRecord() {
  override val className: String = "MergeRequestRecord"
}
