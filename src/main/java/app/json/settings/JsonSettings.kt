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
