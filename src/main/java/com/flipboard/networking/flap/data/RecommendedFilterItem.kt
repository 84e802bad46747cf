package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * @suppress
 */
@Serializable
data class RecommendedFilterItem(
    val score: Double? = null,
    val section: String? = null,
    val title: String? = null
)
