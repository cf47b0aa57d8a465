/*
 * Returns a constant description string, and the GapDocStringBuilder argument is never used.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BitBucketCloudServerIdDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder): Any = "The database ID of the server."
}
