/*
 * Holds one property's old and new string values from a review update.
 */
package jetbrains.youtrack.integration.vcs.impl.space.api

data class CodeReviewPropChange(
  val old: String,
  val new: String
)
