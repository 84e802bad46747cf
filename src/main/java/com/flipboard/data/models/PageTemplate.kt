package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * Page template describing size constraints, placement areas and flags of a page.
 */
@Serializable
data class PageTemplate(
    val id: Int,
    val name: String,
    val description: String,
    val types: List<String>,

    // Dimension constraints
    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val maxFrequency: Float = 0.0f,

    val areas: List<Area>,

    val areasLandscape: List<Area>? = null,

    // Flags
    val allowedAsFirstPage: Boolean = false,
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false,
    val allowOverlayLogo: Boolean = false
) {
    /**
     * A rectangular area within a page template.
     */
    @Serializable
    class Area(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false
    )
}
