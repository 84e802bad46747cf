/*
 * Hashes a string's UTF-8 bytes and returns lowercase hex, two digits per byte, so sha1 gives 40
 * characters and sha256 gives 64.
 */
package app.util

import java.security.MessageDigest

object HashUtils {

    private fun String.digest2(algorithm: String) =
        MessageDigest.getInstance(algorithm)
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }

    @JvmStatic
    fun String.sha1() = digest2("SHA-1")

    fun String.md5() = digest2("MD5")

    fun String.sha256() = digest2("SHA-256")
}
