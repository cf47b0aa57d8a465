/*
 * Wraps the stored XdVcsChangesProcessingOption as an EnumXdEntity for the REST layer, reaching
 * the persistent record through entityDelegate.
 */
package jetbrains.youtrack.integration.vcs.impl.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.vcs.persistence.XdVcsChangesProcessingOption

class VcsChangesProcessingOption : EnumXdEntity() {

    override val xdEntity: XdVcsChangesProcessingOption by entityDelegate()
}
