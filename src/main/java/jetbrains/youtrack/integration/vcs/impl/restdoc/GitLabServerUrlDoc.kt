/*
 * Ignores the builder it receives and returns a constant string whose inferred type is String.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object GitLabServerUrlDoc : (GapDocStringBuilder) -> Any {
  override fun invoke(doc: GapDocStringBuilder) = "The url of the server."
}
