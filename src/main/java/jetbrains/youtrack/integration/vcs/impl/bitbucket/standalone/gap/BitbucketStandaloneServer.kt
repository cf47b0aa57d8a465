/*
 * Server side of the Bitbucket integration: it binds this server to the Bitbucket changes
 * processor class and to the persisted processor type that the generic server code uses.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.standalone.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketStandaloneServer
import jetbrains.youtrack.integration.vcs.persistence.XdBitbucketStandaloneChangesProcessor

open class BitbucketStandaloneServer : VcsHostingServer<BitbucketStandaloneChangesProcessor>() {
    override val xdEntity: XdBitBucketStandaloneServer by entityDelegate()

    fun changesProcessorClass(): Class<BitbucketStandaloneChangesProcessor> = BitbucketStandaloneChangesProcessor::class.java
    /**
     * Being final, this override keeps subclasses from changing which persisted processor type the
     * server creates or looks up.
     */
    final override fun changesProcessorType(): XdBitbucketStandaloneChangesProcessor.Companion = XdBitbucketStandaloneChangesProcessor
}
