/*
 * Returns a fixed description and ignores its argument; the override's inferred return type is
 * String.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BitbucketStandaloneServerDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder) = "Represents a self-hosted Bitbucket server."
}
