/*
 * Serializable holder for a list of board info results, which defaults to empty when the field is
 * missing.
 */
package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

@Serializable
data class BoardResponse(
    val results: List<BoardInfoResponse> = emptyList()
) : FlapResult()
