package app.util3

import java.security.MessageDigest

object HashUtils {
    /**
     * Algorithm used to produce hash from data.
     *
     * @param string: String - data to transform.
     * @param algorithm: MessageDigest - Algorithm used.
     */
    private fun digestToHex(string: String, algorithm: MessageDigest) =
        algorithm.digest(string.trim().toByteArray()).toHexString()

    /**
     * Method producing MD5 hash from data.
     */
    @JvmStatic
    fun md5(input: String) = digestToHex(input, MessageDigest.getInstance("MD5"))

    /**
     * Method producing SHA1 hash from data.
     */
    @JvmStatic
    fun sha1(input: String) = digestToHex(input, MessageDigest.getInstance("SHA-1"))

    /**
     * Method producing SHA256 hash from data.
     */
    @JvmStatic
    fun sha256(input: String) = digestToHex(input, MessageDigest.getInstance("SHA-256"))

    /**
     * Method returning byte array converted to hex format.
     */
    fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }

    /** The default hash (SHA-256) of the data. */
    @JvmStatic
    fun hash(input: String) = sha256(input)
}

fun String.sha1() = HashUtils.sha1(this)
