/*
 * Bloom filter backed by a plain BitArray. The secondary constructor sizes a new array with empty
 * creator and metadata, then replaces it with bits decoded from stored bytes.
 */
package app.bloom

import bitset.BitArray
import bitset.BitArrays

class DefaultBloomFilter (
    inputSize: Int, accuracy: Double,
    salt: String,
    creator: String,
    metadata: String
) : AbstractBloomFilter(
    inputSize,
    accuracy,
    salt,
    creator,
    metadata
) {
    constructor(filter: ByteArray, salt: String, inputSize: Int, accuracy: Double) : this(
        inputSize,
        accuracy,
        salt,
        "",
        ""
    ) {
        bits = BitArrays.fromBytes(filter)
    }

    override fun createBits(size: Int) = BitArray(size)

    override fun toString(): String {
        return bits.toString()
    }
}
