/*
 * Converts an org.json object to a kotlinx JsonObject by serializing it to text and parsing that
 * text again.
 */
package app.conversions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

fun JSONObject.toJsonObject(): JsonObject {
    return Json.parseToJsonElement(this.toString()).jsonObject
}
