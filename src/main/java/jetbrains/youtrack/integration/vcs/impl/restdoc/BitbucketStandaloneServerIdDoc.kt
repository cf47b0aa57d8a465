/*
 * Returns a constant string and ignores its argument; the inferred return type narrows Any to
 * String.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BitbucketStandaloneServerIdDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder) = "The database ID of the server."
}
