/*
 * Defers parsing of stored pm data until the object is invoked as a function.
 */
package app.privacy2

import converter.JsonProvider
import converter.StoredPmSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

/** Parses the captured string into a [JsonObject]. */
internal class StoredPmDataLoader(private val pmData: String) : () -> JsonObject {
    /**
     * Builds a new Json instance from StoredPmSerializer on every call. Decoding throws if pmData
     * is not a JSON object.
     */
    override fun invoke(): JsonObject {
        val json = JsonProvider.create(StoredPmSerializer)
        return json.decodeFromString<JsonObject>(pmData)
    }
}
