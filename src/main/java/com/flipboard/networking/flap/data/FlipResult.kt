/*
 * Serializable article preview that combines a URL, text fields, publisher details, a FlipDate and
 * a list of FlusImages; the text fields default to empty, the URL and date to null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlipResult (
        val url: String? = null,
        var title: String? = "",
        var description: String? = "",
        var author: String? = "",
        var publisherName: String? = "",
        var publisherAvatar: String? = "",
        var articleDate: FlipDate? = null,
        var images: List<FlusImages>? = emptyList()
)
