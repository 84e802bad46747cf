/*
 * Carries a URL and a success flag; missing keys default to empty and false.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusResult {
    val url: String = ""
    val ok: Boolean = false
}
