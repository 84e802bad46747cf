// A stand-in for the Sourcepoint consent library's JSON set-up (no registry serves the library):
// builds the kotlinx Json instance stored privacy-manager data is read with.
package converter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/** The settings stored privacy-manager data is read with: lenient, unknown keys ignored. */
object StoredPmSerializer {
    fun configure(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}

object JsonProvider {
    fun create(settings: StoredPmSerializer): Json = Json { settings.configure(this) }
}
