/*
 * Keeps up to 200 recently used FeedItems in memory, keyed by section remote id and item id joined
 * with "|". putItemForSection and putItem store under that key, and getItem looks up with it.
 */
package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

object FeedItemCache {

    private fun makeKey(sectionId: String?, itemId: String?) =
        listOf(sectionId, itemId).joinToString("|")

    private val itemCache = LruCache<String, FeedItem>(200)

    @JvmStatic
    fun putItemForSection(section: Section?, item: FeedItem) {
        putItem(section?.remoteId, item)
    }

    val size: Int
        get() = itemCache.snapshot().size

    fun getItem(sectionId: String?, itemId: String): FeedItem? {
        return itemCache[makeKey(sectionId, itemId)]
    }

    fun putItem(sectionId: String?, item: FeedItem) {
        // Items with a null id are not stored.
        item.id?.let { itemCache.put(makeKey(sectionId, it), item) }
    }

}
