/*
 * Describes the predefined Bitbucket Cloud server entity, whose changes processors are of the
 * BitBucketChangesProcessor type.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketCloudServer

open class BitBucketServer : VcsHostingServer<BitBucketChangesProcessor>() {
    override val xdEntity: XdBitBucketCloudServer by entityDelegate()

    /**
     * Declared final, so subclasses cannot change the persistent processor type that this server
     * creates.
     */
    final override fun changesProcessorType() = XdBitBucketChangesProcessor

    fun changesProcessorClass() = BitBucketChangesProcessor::class.java

    /**
     * Every instance reports itself as predefined.
     */
    override val isPredefined: Boolean = true
}
