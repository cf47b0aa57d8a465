/*
 * Holds the REST doc text for the integration ID, returned by a lambda run on a
 * GapDocStringBuilder.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

val ProcessorIdDoc: GapDocStringBuilder.() -> Any = { "The database ID of the Bitbucket integration." }
