/*
 * Writes a flap result's message, error message and code into a JSON object builder.
 */
package commentary

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class FlapErrorJsonBuilder constructor(private val result: FlapResult) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        with(builder) {
            put("message", JsonPrimitive(result.message))
            put("errorMessage", JsonPrimitive(result.errorMessage))
            // The code is interpolated into a string, so it is written as text rather than as a
            // JSON number.
            put("code", JsonPrimitive("${result.code}"))
        }
    }
}
