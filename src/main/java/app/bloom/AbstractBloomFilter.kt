/*
 * Tests whether a string may belong to a set by checking hashCount salted bit indexes in an array
 * sized from the expected input count and accuracy. Any clear bit means the input is absent, and
 * subclasses supply the array.
 */
package app.bloom

import bitset.BitArray
import bitset.BitArrays
import hashing.HashInputs
import kotlin.math.ln

abstract class AbstractBloomFilter(
    private val inputSize: Int,
    accuracy: Double,
    private val salt: String,
    private val creator: String,
    private val metadata: String
) {
    private val falsePositiveRate: Double = 1.0 - accuracy
    /**
     * With inputSize 100 and accuracy 0.99 the rate is 0.01, the formula gives 958, and rounding
     * yields 960 bits; this must be initialized after falsePositiveRate.
     */
    private val bitCount: Int = computeBitCount()
    private val hashCount: Int = computeHashCount()
    var bits: BitArray = createBits(bitCount)

    private fun computeHashCount(): Int {
        // Integer division comes first: 960 / 100 = 9, and 9 times ln 2 gives 6 hashes.
        val computedCount = (bitCount / inputSize * ln(2.0)).toInt()
        return if (computedCount > 0) computedCount else 1
    }

    // Rounds the bit count up to the next multiple of 8
    private fun computeBitCount(): Int {
        val computedCount =
            (-(inputSize * kotlin.math.ln(falsePositiveRate)) / (ln(2.0) * ln(2.0))).toInt()
        return computedCount + (8 - computedCount % 8)
    }

    open fun mightContain(input: String): Boolean = mightContainBytes(HashInputs.toBytes(input))

    fun mightContainBytes(input: ByteArray): Boolean {
        for (i in 0 until hashCount) {
            val index = BitArrays.hashIndex(input, salt, i, bitCount)
            if (!bits.get(index)) {
                return false
            }
        }
        return true
    }

    abstract fun createBits(size: Int): BitArray
}
