/*
 * Binds a Gitea server entity to its processor types: GiteaChangesProcessor on the REST side and
 * the persistent companion XdGiteaChangesProcessor, the latter final so subclasses cannot change
 * it.
 */
package jetbrains.youtrack.integration.vcs.impl.gg.gitea.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGiteaServer

open class GiteaServer : VcsHostingServer<GiteaChangesProcessor>() {
  override val xdEntity: XdGiteaServer by entityDelegate()
  fun changesProcessorClass(): Class<GiteaChangesProcessor> = GiteaChangesProcessor::class.java
  final override fun changesProcessorType(): XdGiteaChangesProcessor.Companion = XdGiteaChangesProcessor
}
