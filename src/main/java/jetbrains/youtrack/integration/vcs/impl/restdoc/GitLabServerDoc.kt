/*
 * Returns a fixed description string; its argument is unused and the return type is inferred as
 * String.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object GitLabServerDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder) = "Represents a GitLab server."
}
