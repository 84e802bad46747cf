/*
 * Holds a decoded search response: item stream, numeric code and time; absent keys stay null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchItemsResult(
    val stream: List<SearchItemResult>? = null,
    val code: Int? = null,
    val time: Long? = null
)
