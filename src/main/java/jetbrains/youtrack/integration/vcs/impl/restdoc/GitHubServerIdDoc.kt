/*
 * Returns a fixed string and ignores its argument; the override's return type is inferred as
 * String.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object GitHubServerIdDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder) = "The database ID of the server."
}
