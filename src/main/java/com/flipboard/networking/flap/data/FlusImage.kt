/*
 * Holds one deserialized image URL; an explicit JSON null yields null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class FlusImage {
    val url: String? = ""
}
