// Stands in for the tracker platform's generator of secrets (webhook secrets here).
package jetbrains.youtrack.security

import java.security.SecureRandom

object SecretGenerationRegistrationHandler {
    private val random = SecureRandom()

    /**
     * 32 random bytes as 64 hex digits.
     */
    fun newSecret(): String = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
