/*
 * Describes one search result decoded with kotlinx.serialization, where a missing key falls back
 * to null, 0f or false. Callers read author instead of choosing between magazineAuthor and
 * username.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchItemResult(
    val title: String? = null,
    val description: String? = null,
    val imageURL: String? = null,
    val service: String? = null,
    val remoteid: String? = null,
    val feedType: String? = null,
    val metricsDisplay: String? = null,

    // used from feedType magazine
    val magazineAuthor: String? = null,

    // used when feedType is profile
    val userid: String? = null,
    val username: String? = null,
    val verifiedType: String? = null,

    val categoryList: String? = null,
    val categoryListWeight: Float? = 0f,

    val category: String? = null,
    val categoryTitle: String? = null,
    val categoryWeight: Float? = 0f,
    val verified: Boolean? = false,

    val isFavicon: Boolean? = false,

    val customizationType: String? = null,
) {
    /**
     * Has no backing field, so it is computed on each read and not serialized. "magazine" returns
     * magazineAuthor, "profile" returns username, and any other or null feedType returns null.
     */
    val author get() =
        if (feedType == "magazine") magazineAuthor
        else if (feedType == "profile") username
        else null
}
