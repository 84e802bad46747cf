package serialization

/** Formats an ad-server (flint) response for the debug log: pretty JSON, null when there's nothing. */
object FlintDebugFormatter {
    @JvmStatic
    fun format(value: Any?): String? = value?.let { BinaryDecoder.describe(it) }
}
