/*
 * Serializable item data in which only itemId and navFrom lack defaults, so both must be given.
 */
package com.flipboard.customTabs

import kotlinx.serialization.Serializable

@Serializable
class CustomTabsData(
    val sectionId: String? = null,
    val itemId: String,
    val navFrom: String,
    val positionInRoundUpCarousel: Int = -1, // -1 indicates not in round up
    val isItemPromoted: Boolean = false,
)
