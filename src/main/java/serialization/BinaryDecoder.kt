package serialization

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import hn.JsonStreamIterator
import json.JsonName
import okio.BufferedSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.lang.reflect.Field
import java.lang.reflect.Type

/**
 * The app's JSON codec: encodes models to JSON text and decodes JSON (text, bytes, streams,
 * files) into models with one shared Gson instance. Field keys follow [JsonName] when present.
 * Decoding is forgiving: malformed input gives null rather than an exception.
 */
object BinaryDecoder {

    private val fieldNaming = FieldNamingStrategy { field: Field ->
        field.getAnnotation(JsonName::class.java)?.value ?: field.name
    }

    private object DelegateExclusion : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes): Boolean = f.name.endsWith("\$delegate")

        override fun shouldSkipClass(clazz: Class<*>): Boolean = false
    }

    /** Enum values are written/read by their [JsonName] (or SerializedName, or constant name). */
    private object EnumAdapterFactory : TypeAdapterFactory {
        override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            var raw: Class<*> = type.rawType
            if (!Enum::class.java.isAssignableFrom(raw) || raw == Enum::class.java) return null
            if (!raw.isEnum) raw = raw.superclass
            @Suppress("UNCHECKED_CAST")
            return EnumAdapter(raw as Class<Any>) as TypeAdapter<T>
        }
    }

    private class EnumAdapter(enumClass: Class<Any>) : TypeAdapter<Any>() {
        private val byName = LinkedHashMap<String, Any>()
        private val toName = HashMap<Any, String>()

        init {
            for (field in enumClass.declaredFields) {
                if (!field.isEnumConstant) continue
                field.isAccessible = true
                val constant = field.get(null)
                val name = field.getAnnotation(JsonName::class.java)?.value
                    ?: field.getAnnotation(com.google.gson.annotations.SerializedName::class.java)?.value
                    ?: (constant as Enum<*>).name
                byName[name] = constant
                byName.putIfAbsent((constant as Enum<*>).name, constant)
                toName[constant] = name
            }
        }

        override fun write(out: JsonWriter, value: Any?) {
            if (value == null) out.nullValue() else out.value(toName[value])
        }

        override fun read(reader: JsonReader): Any? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return byName[reader.nextString()]
        }
    }

    private val gsonInstance: Gson by lazy {
        GsonBuilder()
            .setFieldNamingStrategy(fieldNaming)
            // Kotlin property delegates (by lazy, ...) are the class's own state, not model data: a
            // document holding them could not be decoded again (their types are interfaces).
            .setExclusionStrategies(DelegateExclusion)
            .registerTypeAdapterFactory(EnumAdapterFactory)
            .serializeSpecialFloatingPointValues()
            .create()
    }

    private val prettyGson: Gson by lazy { gsonInstance.newBuilder().setPrettyPrinting().create() }

    /** The shared Gson instance (also handed to Retrofit's converter). */
    @JvmStatic
    fun getGson(): Gson = gsonInstance

    /** Same instance as [getGson], for call sites that name it the "mapper". */
    @JvmStatic
    fun getMapper(): Gson = gsonInstance

    // ---- encoding ----

    /** JSON text of [value] ("null" for null). */
    @JvmStatic
    fun toJson(value: Any?): String = gsonInstance.toJson(value)

    @JvmStatic
    fun encode(value: Any?): String = toJson(value)

    @JvmStatic
    fun serialize(value: Any?): String = toJson(value)

    /** JSON of [value] for a log line; never throws. */
    @JvmStatic
    fun encodeForLog(value: Any?): String = describe(value)

    /** Pretty JSON of [value] for logs and reports; falls back to toString() if it can't be encoded. */
    @JvmStatic
    fun describe(value: Any?): String = try {
        prettyGson.toJson(value)
    } catch (e: Throwable) {
        value.toString()
    }

    /** JavaScript literal of [value] (a JSON document is valid JavaScript), "null" when absent. */
    @JvmStatic
    fun decode(value: Any?): String = if (value is String) gsonInstance.toJson(value) else toJson(value)

    /** Writes [value] as JSON to [out] (UTF-8), leaving the stream open; a write error is thrown as its IOException. */
    @JvmStatic
    fun write(value: Any?, out: OutputStream) {
        val writer = OutputStreamWriter(out, Charsets.UTF_8)
        try {
            gsonInstance.toJson(value, writer)
        } catch (e: JsonIOException) {
            throw e.cause as? IOException ?: e
        }
        writer.flush()
    }

    /** Writes [value] as JSON to [file], replacing it. Returns false when the file can't be written. */
    @JvmStatic
    fun writeFile(value: Any?, file: File): Boolean = try {
        file.outputStream().use { write(value, it) }
        true
    } catch (e: IOException) {
        false
    }

    // ---- decoding ----

    private fun <T> fromReader(reader: Reader, type: Type): T? = try {
        gsonInstance.fromJson<T>(JsonReader(reader).apply { isLenient = true }, type)
    } catch (e: JsonParseException) {
        null
    } catch (e: IllegalStateException) {
        null
    } catch (e: IOException) {
        null
    } catch (e: NumberFormatException) {
        null
    }

    private fun <T> fromString(json: String?, type: Type): T? =
        if (json.isNullOrBlank()) null else fromReader(json.reader(), type)

    private fun <T> fromBytes(bytes: ByteArray?, type: Type): T? =
        if (bytes == null || bytes.isEmpty()) null else fromReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8), type)

    private fun <T> fromStream(input: InputStream?, type: Type): T? =
        if (input == null) null else fromReader(InputStreamReader(input, Charsets.UTF_8), type)

    @JvmStatic
    fun <T> decode(json: String?, type: Class<T>): T? = fromString(json, type)

    @JvmStatic
    fun <T> decode(bytes: ByteArray?, type: Class<T>): T? = fromBytes(bytes, type)

    @JvmStatic
    fun <T> decode(input: InputStream?, type: Class<T>): T? = fromStream(input, type)

    @JvmStatic
    fun <T> decode(json: String?, type: TypeToken<T>): T? = fromString(json, type.type)

    @JvmStatic
    fun <T> decodeString(json: String?, type: Class<T>): T? = fromString(json, type)

    @JvmStatic
    fun <T> decodeBytes(bytes: ByteArray?, type: Class<T>): T? = fromBytes(bytes, type)

    @JvmStatic
    fun <T> decodeType(input: InputStream?, type: TypeToken<T>): T? = fromStream(input, type.type)

    @JvmStatic
    fun <T> parse(json: String?, type: Class<T>): T? = fromString(json, type)

    @JvmStatic
    fun <T> parse(bytes: ByteArray?, type: Class<T>): T? = fromBytes(bytes, type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = fromString(json, type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeToken<T>): T? = fromString(json, type.type)

    @JvmStatic
    fun <T> deserialize(json: String?, type: TypeToken<T>): T? = fromString(json, type.type)

    /** Decodes a JSON array into a list; empty when absent or malformed. */
    @JvmStatic
    fun <T> listFromJson(json: String?, type: TypeToken<out List<T>>): List<T> =
        fromString<List<T>>(json, type.type) ?: emptyList()

    @JvmStatic
    fun <T> readStream(input: InputStream?, type: TypeToken<T>): T? = input?.use { fromStream(it, type.type) }

    @JvmStatic
    fun <T> readBytes(bytes: ByteArray?, type: TypeToken<T>): T? = fromBytes(bytes, type.type)

    @JvmStatic
    fun <T> readMap(input: InputStream?, type: TypeToken<T>): T? = fromStream(input, type.type)

    @JvmStatic
    fun <T> readFile(file: File, type: Class<T>): T? = try {
        if (file.exists()) file.inputStream().use { fromStream(it, type) } else null
    } catch (e: IOException) {
        null
    }

    // ---- streaming ----

    /** Iterates the JSON values of [input] one by one (a top-level array or a run of values). */
    @JvmStatic
    fun <T> fromJsonStreaming(input: InputStream, type: Class<T>): JsonStreamIterator<T> =
        JsonStreamIterator(gsonInstance, InputStreamReader(input, Charsets.UTF_8), type)

    @JvmStatic
    fun <T> fromJsonStreaming(source: BufferedSource, type: Class<T>): JsonStreamIterator<T> =
        fromJsonStreaming(source.inputStream(), type)

    @JvmStatic
    fun <T> fromJsonStreamingGson(input: InputStream, type: TypeToken<T>): JsonStreamIterator<T> =
        JsonStreamIterator(gsonInstance, InputStreamReader(input, Charsets.UTF_8), type.type)

    @JvmStatic
    fun <T> fromJsonStreamingGson(source: BufferedSource, type: TypeToken<T>): JsonStreamIterator<T> =
        fromJsonStreamingGson(source.inputStream(), type)
}
