/*
 * Deserializes a list of feed entries; a missing items field becomes an empty list.
 */
package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

@Serializable
data class RssResponse(
        val items: List<RssFeedResponse> = emptyList()
) : FlapResult()
