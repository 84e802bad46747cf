package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * Data model representing a Flipboard Magazine.
 *
 * This class encapsulates information about a Magazine, such as its title,
 * remote ID, service, target, and more.
 *
 */
@Serializable
data class Magazine(
    val title: String = "",
    val remoteid: String = "",
    val service: String = "",
    val magazineTarget: String = "",
    val description: String = "",
    val imageURL: String? = null,
    val magazineDateCreated: Long = 0L, // Store as timestamp (long)
    val magazineDateLastPosted: Long = 0L, // Store as timestamp (long)
    val magazineVisibility: String = "",
    val magazineCategory: String? = null,
    val magazineIsDefault: Boolean = false,
    val magazineUserId: String = "",
    val exchange: Boolean = false, // Default is "false" if missing
) {
    // Serialized flag derived from the visibility; not part of equals/hashCode/toString
    val isPrivate: Boolean = magazineVisibility.equals("private", ignoreCase = true)
}
