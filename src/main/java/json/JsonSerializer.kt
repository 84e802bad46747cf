package json

import com.google.gson.reflect.TypeToken
import serialization.BinaryDecoder
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.reflect.Type

/**
 * Turns values into JSON and back. The static side (`JsonSerializer.toJson(..)`) serves one-off
 * conversions; an instance is the value codec a disk cache stores its entries with.
 */
open class JsonSerializer {

    /** Writes [value] to [out] as UTF-8 JSON. */
    open fun write(value: Any?, out: OutputStream) = BinaryDecoder.write(value, out)

    /** Reads one value of [type] from [input], null when it can't be decoded. */
    open fun <T> read(input: InputStream, type: Type): T? = try {
        BinaryDecoder.getGson().fromJson<T>(InputStreamReader(input, Charsets.UTF_8), type)
    } catch (e: RuntimeException) {
        null
    }

    fun <T> read(input: InputStream, type: Class<T>): T? = read<T>(input, type as Type)

    fun <T> read(input: InputStream, type: TypeToken<T>): T? = read<T>(input, type.type)

    /** The JSON bytes of [value]. */
    fun serialize(value: Any?): ByteArray = BinaryDecoder.toJson(value).toByteArray(Charsets.UTF_8)

    /** Decodes JSON [bytes] as [type]. */
    fun <T> deserialize(bytes: ByteArray?, type: Type): T? =
        if (bytes == null) null else read<T>(bytes.inputStream(), type)

    companion object {
        /** JSON text of [value], or null when it can't be encoded. */
        @JvmStatic
        fun toJson(value: Any?): String? = try {
            BinaryDecoder.toJson(value)
        } catch (e: RuntimeException) {
            null
        }

        @JvmStatic
        fun <T> fromJson(json: String?, type: Class<T>): T? = BinaryDecoder.decode(json, type)

        @JvmStatic
        fun <T> fromJson(bytes: ByteArray?, type: Class<T>): T? = BinaryDecoder.decode(bytes, type)
    }
}
