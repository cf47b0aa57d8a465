/*
 * Declares a VCS hosting server whose changes are handled by the generic processor, tying it to
 * its persisted entity and marking it as predefined.
 */
package jetbrains.youtrack.integration.vcs.impl.generic.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.vcs.impl.gap.VcsHostingServer
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesServer
import kotlinx.dnq.XdEntityType

open class GenericVcsChangesServer : VcsHostingServer<GenericVcsChangesProcessor>() {
    override val xdEntity: XdGenericVcsChangesServer by entityDelegate()

    /**
     * Declared open rather than override, so subclasses may return a different processor class.
     */
    open fun changesProcessorClass(): Class<GenericVcsChangesProcessor> = GenericVcsChangesProcessor::class.java

    override fun changesProcessorType(): XdEntityType<*> = XdGenericVcsChangesProcessor

    override val isPredefined: Boolean = true
}
