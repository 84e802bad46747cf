/*
 * Holds a response's optional "flus" result and untyped "flip" JSON object; a missing key leaves
 * null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class FlipusResult {
    @SerialName("flus")
    val flusResult: FlusResult? = null

    @SerialName("flip")
    val flipData: JsonObject? = null
}
