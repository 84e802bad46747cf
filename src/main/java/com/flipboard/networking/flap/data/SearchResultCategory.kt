/*
 * Groups search item results under a titled category, with a moreResult string; fields are mutable
 * after decoding.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultCategory(
    var categoryTitle: String? = null,
    var category: String? = null,
    var searchResultItems: List<SearchItemResult>? = null,
    var moreResult: String? = null
)
