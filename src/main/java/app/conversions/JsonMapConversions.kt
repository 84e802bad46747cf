/*
 * Copies a nullable map of JSON elements into a new mutable map, which is empty when the input is
 * null.
 */
package app.conversions

import kotlinx.serialization.json.JsonElement

fun Map<String, JsonElement>?.toObjectMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    if (this == null) {
        return map
    }
    for ((key, value) in this) {
        map[key] = value
    }
    return map
}
