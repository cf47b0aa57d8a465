/*
 * Exposes an unbound reference to the processor's server property, not its value; reading it needs
 * an instance.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneChangesProcessor

val ProcessorServerProperty = BitbucketStandaloneChangesProcessor::server
