// Stands in for the tracker platform's security log: a logger for security-relevant changes.
package jetbrains.youtrack.core

import mu.KLogger
import mu.KotlinLogging

/**
 * `companion object : KSecurityLogging()` gives the class a `securityLogger`.
 */
open class KSecurityLogging {
    val securityLogger: KLogger = KotlinLogging.logger("security")
}
