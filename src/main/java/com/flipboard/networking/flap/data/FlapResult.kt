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
) {
    // Accessors under the names the commentary code reads and writes
    var isSuccess: Boolean
        get() = success
        @JvmName("assignIsSuccess")
        set(value) { success = value }
    var errorCode: Int
        get() = errorcode
        set(value) { errorcode = value }
    var errorMessage: String?
        get() = errormessage
        set(value) { errormessage = value }
    var displayMessage: String?
        get() = displaymessage
        set(value) { displaymessage = value }
}
