package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * @suppress
 */
@Serializable
data class RecommendedFiltersResult(
    val results: List<RecommendedFilterItem>? = listOf()
)
