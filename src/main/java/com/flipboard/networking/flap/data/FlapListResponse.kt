/*
 * Serializable generic wrapper around one required ResultList, compared and hashed by that list
 * alone.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlapListResponse<T>(
    val result: ResultList<T>,
) : FlapResult() {

    override fun toString(): String {
        return "FlapListResponse(result=$result)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Uses a star projection because T is erased at runtime, so responses with any T pass this
        // check.
        if (other !is FlapListResponse<*>) return false
        if (result != other.result) return false
        return true
    }

    override fun hashCode(): Int {
        return result.hashCode()
    }
}
