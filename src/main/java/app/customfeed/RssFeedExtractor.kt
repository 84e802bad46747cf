package app.customfeed

import com.flipboard.networking.flap.response.RssResponse
import eb.RssFeed

// Maps an RSS response to the feed of its first entry, if there is one.
internal object RssFeedExtractor : (RssResponse) -> RssFeed? {
    override fun invoke(rssResponse: RssResponse): RssFeed? = rssResponse.items.firstOrNull()?.toRssFeed()
}
