/*
 * Turns a string into a byte array with one byte per char. encode just forwards to latin1ToBytes.
 */
package app.encoding

/**
 * Encodes strings with one byte per character.
 */
object Latin1Encoder {
    /**
     * Maps every character to a single byte (U+0000..U+00FF → 0x00..0xFF).
     * Code points above 0xFF are out of the Latin-1 range; they are truncated to the low 8 bits.
     */
    fun latin1ToBytes(str: String): ByteArray {
        val bytes = ByteArray(str.length)
        for (i in str.indices) {
            // Each UTF-16 char is handled alone, so a surrogate pair fills two bytes.
            bytes[i] = str[i].code.toByte()
        }
        return bytes
    }

    fun encode(v: String) = latin1ToBytes(v)
}
