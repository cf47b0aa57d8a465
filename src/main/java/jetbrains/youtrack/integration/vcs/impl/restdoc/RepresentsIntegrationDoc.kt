/*
 * Holds the REST doc text describing the integration as a whole, returned by a lambda run on a
 * GapDocStringBuilder.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

val RepresentsIntegrationDoc: GapDocStringBuilder.() -> Any = { "Represents an integration with a VCS repository on a self-hosted Bitbucket server." }
