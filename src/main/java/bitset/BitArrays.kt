package bitset

import java.nio.ByteBuffer
import java.security.MessageDigest

/** Building bit arrays from filter files, and the bit positions a bloom filter tests. */
object BitArrays {

    /** The bits of a filter file. */
    fun fromBytes(bytes: ByteArray): BitArray {
        val bits = BitArray(bytes.size * 8)
        bytes.copyInto(bits.bytes)
        return bits
    }

    /**
     * The position that hash number [hashNumber] gives [input] in a filter of [bitCount] bits:
     * the SHA-256 of the salt followed by the input gives two 64-bit hashes h1 and h2, and the
     * position is (h1 + hashNumber * h2) mod bitCount.
     */
    fun hashIndex(input: ByteArray, salt: String, hashNumber: Int, bitCount: Int): Int {
        if (bitCount <= 0) return 0
        val digest = MessageDigest.getInstance("SHA-256").run {
            update(salt.toByteArray(Charsets.UTF_8))
            digest(input)
        }
        val buffer = ByteBuffer.wrap(digest)
        val h1 = buffer.getLong(0)
        val h2 = buffer.getLong(8)
        return Math.floorMod(h1 + hashNumber.toLong() * h2, bitCount.toLong()).toInt()
    }
}
