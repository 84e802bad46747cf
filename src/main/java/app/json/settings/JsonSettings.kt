@file:JvmName("JsonSettings")

package app.json.settings

import kotlinx.serialization.json.Json

val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
