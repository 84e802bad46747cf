/*
 * Carries one image's URLs at several sizes, its original dimensions, hints and attribution,
 * decoded with kotlinx.serialization.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults: null text, zero width and height, and saving allowed.
 */
@Serializable
class Image(

        val originalURL: String? = null,
        val smallURL: String? = null,
        val mediumURL: String? = null,
        val largeURL: String? = null,
        val xlargeURL: String? = null,
        val original_width: Int = 0,
        val original_height: Int = 0,
        val original_hints: String? = null,
        val attribution: String? = null,
        val canSaveImage: Boolean = true
) {
}
