// Stands in for the tracker's platform: bookkeeping shared by its VCS integrations.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

open class VcsCommonService {

    /**
     * Records that the processor's changes were processed just now.
     */
    fun setSynchronizedAt(processor: XdVcsChangeProcessor) {
        transactional { processor.synchronizedAt = System.currentTimeMillis() }
    }

    fun logException(processor: XdVcsChangeProcessor, e: Throwable, message: String, error: Boolean, withStackTrace: Boolean) =
        processor.logException(e, message, error, withStackTrace)
}

val vcsCommonService = VcsCommonService()
