/*
 * Deserializes up to five image sizes, kept private, and exposes a single choice through
 * getBestImage.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusImages {
    private val original: FlusImage? = null
    private val xlarge: FlusImage? = null
    private val large: FlusImage? = null
    private val medium: FlusImage? = null
    private val small: FlusImage? = null

    /**
     * Get the best available image (prefer medium, fallback to large > xlarge > original)
     */
    fun getBestImage(): FlusImage? {
        // The Elvis chain returns the first non-null size, so small is never chosen; all four
        // absent gives null.
        return medium ?: large ?: xlarge ?: original
    }
}
