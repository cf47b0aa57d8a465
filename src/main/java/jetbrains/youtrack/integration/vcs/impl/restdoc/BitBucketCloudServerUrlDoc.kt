/*
 * Yields the same description string whatever GapDocStringBuilder is passed in.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BitBucketCloudServerUrlDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder): Any = "The url of the server."
}
