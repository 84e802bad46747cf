/*
 * Holds the string stored under a literal "$date" key, which stays empty when the key is absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FlipDate (
        @SerialName("\$date")
        var date: String? = ""
)
