/*
 * Describes a Gogs server whose changes processors are GogsChangesProcessor instances, exposing
 * both their class and the persistent XdGogsChangesProcessor companion; the final override keeps
 * subclasses on that type.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gogs.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGogsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGogsServer

open class GogsServer : VcsHostingServer<GogsChangesProcessor>() {
    fun changesProcessorClass(): Class<GogsChangesProcessor> = GogsChangesProcessor::class.java
    final override fun changesProcessorType(): XdGogsChangesProcessor.Companion = XdGogsChangesProcessor.Companion
    override val xdEntity: XdGogsServer by entityDelegate()
}
