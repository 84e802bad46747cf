/*
 * Serializable FlapResult subtype carrying optional action and id strings, only id readable from
 * outside.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentPostResult(
    @SerialName("action")
    private val action: String? = null,

    @SerialName("id")
    private val id: String? = null,
): FlapResult() {
    /**
     * Returns null when the id key was absent.
     */
    fun getId(): String? = id
}
