/*
 * Copies every extras entry into a JSON object builder as a string primitive under the same key,
 * so an empty map adds nothing.
 */
package commentary

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class ExtrasJsonBuilder constructor(private val extras: Map<String, String>) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        extras.forEach { (key, value) ->
            builder.put(key, JsonPrimitive(value)) }
    }
}
