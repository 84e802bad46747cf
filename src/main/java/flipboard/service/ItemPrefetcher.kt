package flipboard.service

import flipboard.model.FeedItem
import flipboard.util.FlipLog
import flipboard.util.ImageLoader

/**
 * Warms the image caches with the pictures of an item that is about to get a page of its own
 * (full-page ads and the storyboards they promote), so the page shows at once when flipped to.
 */
object ItemPrefetcher {
    @JvmStatic
    fun prefetch(section: Section, item: FeedItem) {
        val context = FlipboardManager.instance.appContext
        val items = listOf(item) + (item.items ?: emptyList())
        for (feedItem in items) {
            val image = feedItem.availableImage ?: continue
            ImageLoader.with(context).load(image).prefetch()
        }
        FlipLog.getOrCreate("prefetch").d("prefetched %d images for an item of %s", items.size, section.remoteId)
    }
}
