/*
 * Builds a change record for a generic VCS commit, bound to a single processor. The hash becomes
 * the version, and a missing user or comment falls back to the generic integration user or to the
 * hash itself.
 */
package jetbrains.youtrack.integration.vcs.impl.generic

import jetbrains.charisma.user.integrationUser.XdGenericVcsIntegrationUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.persistence.XdGenericVcsChangesProcessor

class GenericChangeDTO : CommonChangeDTO {

    constructor() : super()

    constructor(
        hash: String,
        processor: XdGenericVcsChangesProcessor,
        user: XdUser? = null,
        comment: String? = null
    ) : this() {
        version = hash
        mainProcessor = processor
        processors = listOf(processor)
        this.user = user ?: XdGenericVcsIntegrationUser.get()
        this.comment = comment ?: hash
    }
}
