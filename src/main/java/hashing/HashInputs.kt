package hashing

/** The bytes a bloom filter hashes for a text input. */
object HashInputs {
    fun toBytes(input: String): ByteArray = input.trim().toByteArray(Charsets.UTF_8)
}
