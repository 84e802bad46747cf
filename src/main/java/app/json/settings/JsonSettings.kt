package app.json.settings

import kotlinx.serialization.json.Json

/** The JSON settings of the app's kotlinx-serialization codecs. */
object JsonSettings {
    @JvmField
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}

/** The same codec for callers importing it as a top-level value. */
val json: Json get() = JsonSettings.json
