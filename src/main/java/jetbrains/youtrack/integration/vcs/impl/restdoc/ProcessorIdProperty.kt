/*
 * Exposes an unbound reference to the processor's id property; reading a value needs a processor
 * instance.
 */
package jetbrains.youtrack.integration.vcs.impl.restdoc

import jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap.BitbucketStandaloneChangesProcessor

val ProcessorIdProperty = BitbucketStandaloneChangesProcessor::id
