/*
 * Holds the REST doc text for the server property, returned by a lambda run on a
 * GapDocStringBuilder.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

val ProcessorServerDoc: GapDocStringBuilder.() -> Any = { "The self-hosted Bitbucket server." }
