package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * @suppress
 */
@Serializable
data class SearchCategoriesResult(
    val stream: List<SearchResultCategory>? = null,
    val code: Int? = null,
    val time: Long? = null)
