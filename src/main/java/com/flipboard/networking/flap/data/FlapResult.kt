/*
 * Open serializable response status whose fields all have defaults, so keys missing from the input
 * decode to false, zero or null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
open class FlapResult (
        var success: Boolean = false,
        var code: Int = 0,
        var message: String? = null,
        var time: Long = 0,
        var errorcode: Int = 0,
        var errormessage: String? = null,
        var displaymessage: String? = null
)
