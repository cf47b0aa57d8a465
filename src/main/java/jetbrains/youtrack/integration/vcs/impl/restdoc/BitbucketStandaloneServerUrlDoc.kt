/*
 * Returns a constant description and ignores its argument; the override infers String, narrowing
 * the declared Any.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BitbucketStandaloneServerUrlDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder) = "The url of the server."
}
