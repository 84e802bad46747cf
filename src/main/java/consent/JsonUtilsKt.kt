/*
 * Converts between Kotlin maps and org.json objects for consent data. Map extensions read typed or
 * nested values, write consent statuses as nested JSON objects, and flatten values into strings or
 * ints. In the other direction, toMapOrEmpty is the public entry: it walks a JSONObject
 * recursively, turning nested objects into sorted TreeMaps and arrays into lists. Keys whose value
 * is JSON null are dropped along the way.
 */
package consent

import consentmodel.ConsentStatus
import jsonutil.numberOrNull
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.TreeMap

// helper functions

fun <T> Map<String, Any?>.getNullableValue(key: String): T? =
    toJsonObject().let { json ->
        if (json.isNull(key)) null else this[key] as T?
    }

/**
 * Returns null both when the key is absent and when its value is not a map.
 */
fun Map<String, Any?>.getMapValue(key: String) = get(key) as? Map<String, Any?>

fun Map<String, Any?>.toJsonObject() = JSONObject(this)

/**
 * Each key becomes an object with granted and purposeGrants, so a null status still produces an
 * entry for its key.
 */
fun Map<String, ConsentStatus?>.toConsentStatusJson() =
    JSONObject().also { statusObj ->
        for ((key, value) in this) {
            val obj = JSONObject().apply {
                // In org.json, putting a null value removes the key, so a null status leaves
                // granted out.
                put("granted", value?.granted)
                put("purposeGrants", JSONObject(value?.purposeGrants))
            }
            statusObj.put(key, obj)
        }
    }

// String primitives stay strings, numeric primitives become ints, everything else is stringified
fun Map<String, Any?>.toPrimitiveJsonObject() =
    JSONObject(
        toList().associate { entry ->
            when (val value = entry.second) {
                is JsonPrimitive -> {
                    // A string primitive keeps its content. A numeric one goes through toInt, so
                    // 3.7 becomes 3. A primitive with no number falls back to its toString form.
                    when {
                        value.isString -> entry.first to value.content
                        else -> value.numberOrNull?.let { entry.first to it.toInt() }
                            ?: (entry.first to entry.second.toString())
                    }
                }
                else -> entry.first to entry.second.toString()
            }
        }
    )

/**
 * Recurses into nested arrays and objects. An empty array gives the range 0..-1, which maps to an
 * empty list.
 */
private fun jsonArrayToList(array: JSONArray): List<*> =
    (0..array.length() - 1).map {
        array[it].let { element ->
            when (element) {
                is JSONArray -> jsonArrayToList(element)
                is JSONObject -> element.toMap()
                else -> element
            }
        }
    }

/**
 * The TreeMap keeps keys in sorted order whatever order the JSON had.
 */
private fun JSONObject.toMap(): Map<String, *> =
    TreeMap<String, Any>().also {
        for (key in keys()) {
            // isNull is true for JSONObject.NULL values, so those keys are left out of the map
            // rather than stored.
            if (isNull(key)) {
                continue
            }
            it[key] = get(key).let { item ->
                when (item) {
                    is JSONArray -> jsonArrayToList(item)
                    is JSONObject -> item.toMap()
                    else -> item
                }
            }
        }
    }

/**
 * Returns a fresh empty TreeMap for the NULL sentinel, so callers get a map in both cases.
 */
fun JSONObject.toMapOrEmpty(): Map<String, *> =
    if (this == JSONObject.NULL) {
        TreeMap<String, Any>()
    } else {
        this.toMap()
    }
