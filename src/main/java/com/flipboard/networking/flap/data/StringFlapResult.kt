/*
 * Wraps one nullable string as a serializable FlapResult subtype.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class StringFlapResult(val result: String? = null) : FlapResult()
