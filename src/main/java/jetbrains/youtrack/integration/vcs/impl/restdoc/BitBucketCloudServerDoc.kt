/*
 * Returns one fixed description string and never uses the GapDocStringBuilder argument it
 * receives.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BitBucketCloudServerDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder): Any = "Represents a cloud Bitbucket server."
}
