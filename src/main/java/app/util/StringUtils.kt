/*
 * Small static helpers on strings, numbers, lists and decoded JSON maps.
 */
package app.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.Closeable
import java.util.Locale

object StringUtils {

    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s == null || s.isBlank()

    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.isEmpty()

    @JvmStatic
    fun isNullOrEmpty(s: CharSequence?): Boolean = s == null || s.isEmpty()

    @JvmStatic
    fun safeEquals(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun max(vararg values: Int): Int = values.maxOrNull() ?: 0

    @JvmStatic
    fun truncate(s: String?, maxLength: Int): String? =
        if (s == null || s.length <= maxLength) s else s.substring(0, maxLength) + "…"

    @JvmStatic
    fun <T> toList(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun <T> asList(vararg items: T): List<T> = items.toList()

    /** A string value of a decoded JSON map, or [default] when missing or not a string. */
    @JvmStatic
    fun getString(map: Map<String, Any?>?, key: String, default: String?): String? = map?.get(key) as? String ?: default

    /** A boolean value of a decoded JSON map; "true"/"false" strings count too. */
    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, default: Boolean): Boolean =
        when (val v = map?.get(key)) {
            is Boolean -> v
            is String -> v.toBooleanStrictOrNull() ?: default
            is Number -> v.toInt() != 0
            else -> default
        }

    /** The nested map stored under [filter], or else the entries whose keys start with "[filter]." (prefix removed). */
    @JvmStatic
    fun filter(map: Map<String, Any?>?, filter: String): Map<String, Any?>? {
        if (map == null) return null
        @Suppress("UNCHECKED_CAST")
        (map[filter] as? Map<String, Any?>)?.let { return it }
        val prefix = "$filter."
        val result = LinkedHashMap<String, Any?>()
        for ((k, v) in map) if (k.startsWith(prefix)) result[k.substring(prefix.length)] = v
        return if (result.isEmpty()) null else result
    }

    /** A service id as a name: "twitter" → "Twitter", "google_plus" → "Google Plus". */
    @JvmStatic
    fun formatName(id: String?): String? = id?.split('_', '-', ' ')
        ?.filter { it.isNotEmpty() }
        ?.joinToString(" ") { part -> part.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

    @JvmStatic
    fun normalizeServiceName(service: String?): String = formatName(service?.trim()) ?: ""

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }

    /** An object written as indented JSON, for debug screens. */
    @JvmStatic
    fun stringify(obj: Any?): String = prettyGson.toJson(obj)

    /** JSON text (or an object) re-written with indents; null when the text does not parse. */
    @JvmStatic
    fun prettyPrintJson(json: Any?): String? = try {
        if (json is String) prettyGson.toJson(JsonParser.parseString(json)) else prettyGson.toJson(json)
    } catch (e: Exception) {
        null
    }

    private val prettyGson by lazy { GsonBuilder().setPrettyPrinting().serializeNulls().create() }
}

// The decoded-JSON map readers as top-level functions.
fun getString(map: Map<String, Any?>?, key: String, default: String?): String? = StringUtils.getString(map, key, default)
fun getBoolean(map: Map<String, Any?>?, key: String, default: Boolean): Boolean = StringUtils.getBoolean(map, key, default)

/** The nested map stored under [key], or null. */
@Suppress("UNCHECKED_CAST")
fun getMap(map: Map<String, Any?>?, key: String): Map<String, Any?>? = map?.get(key) as? Map<String, Any?>

fun String?.safeContains(other: CharSequence): Boolean = this?.contains(other) == true

/** The string without surrounding white space, or null when nothing is left. */
fun String.trimmed(): String? = trim().takeIf { it.isNotEmpty() }
