/*
 * Deserializes one feed entry and wraps its converted section link in an RssFeed.
 */
package com.flipboard.networking.flap.response

import eb.RssFeed
import kotlinx.serialization.Serializable
import vn.LogTag

@Serializable
data class RssFeedResponse(
        override val remoteid: String? = null,
        override val feedType: String? = null,
        override val service: String? = null,
        override val title: String? = null,
        override val description: String? = null,
        override val image: Image? = null
) : SectionLinkSource {

    fun toRssFeed(): RssFeed? {
        // Case-sensitive check: a null or "RSS" feedType is logged and rejected.
        if (feedType != "rss") {
            LogTag.log { "incorrect feedType: $feedType" }
            return null
        }

        // A failed conversion also returns null, without logging.
        val sectionLink = convert() ?: return null

        return RssFeed(sectionLink)
    }
}
