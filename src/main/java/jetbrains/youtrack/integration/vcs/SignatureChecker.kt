/*
 * Checks an HMAC signature over content by comparing the hex digest with the given text in
 * constant time.
 */
package jetbrains.youtrack.integration.vcs

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

import org.apache.commons.codec.digest.HmacAlgorithms
import org.apache.commons.codec.digest.HmacUtils

fun checkHmacShaSignature(signature: String?, key: String, content: String, algorithm: HmacAlgorithms = HmacAlgorithms.HMAC_SHA_256): Boolean {
    val expected = HmacUtils(algorithm, key).hmacHex(content).toByteArray(StandardCharsets.UTF_8)
    // A null signature becomes an empty array, which never equals the non-empty digest, so the
    // result is false.
    val actual = signature?.toByteArray(StandardCharsets.UTF_8) ?: byteArrayOf()
    return MessageDigest.isEqual(expected, actual)
}
