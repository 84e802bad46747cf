package bitset

/**
 * A fixed number of bits. Bit `i` is bit `7 - i % 8` (most significant first) of byte `i / 8`, so
 * a filter file's bytes read in as they were written.
 */
class BitArray(val size: Int) {
    internal val bytes = ByteArray((size + 7) / 8)

    fun get(index: Int): Boolean {
        if (index < 0 || index >= size) return false
        return (bytes[index ushr 3].toInt() and (0x80 ushr (index and 7))) != 0
    }

    fun set(index: Int) {
        if (index < 0 || index >= size) return
        bytes[index ushr 3] = (bytes[index ushr 3].toInt() or (0x80 ushr (index and 7))).toByte()
    }

    fun toByteArray(): ByteArray = bytes.copyOf()

    override fun toString(): String = buildString(size) {
        for (i in 0 until size) append(if (this@BitArray.get(i)) '1' else '0')
    }
}
