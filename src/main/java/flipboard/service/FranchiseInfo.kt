/*
 * Fetches social activity for feed items, skipping ids already being requested and falling back to
 * a local cache. prefetchAround and collectActivityItems pick the items near a position that need
 * activity, keyed by activity id. fetchForItems hands those keys to fetch, which marks each id in
 * inFlightIds and then either calls the activity API or answers from itemCache when there is no
 * connection or no wifi. Successful results are encoded into itemCache and passed to the callback,
 * which sets the activity and an expiry time on each matching item. In-flight marks are cleared at
 * once on failure or when offline, and one second after a request completes.
 */
package flipboard.service

import android.util.ArrayMap
import serialization.BinaryDecoder
import flipboard.gui.section.Group
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import rxutil.EmptyObserver
import app.util.subscribeOnIoThread
import app.support.toMillis
import com.google.gson.reflect.TypeToken as TypeHolder

class FranchiseInfo {
    // keeps track of which activity item fetches are currently in flight
    private val inFlightIds: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    /**
     * Holds id to encoded item, bounded by RecentItemMap and wrapped in a synchronized map because
     * it is written from the fetch callback and read from other fetch calls.
     */
    private val itemCache: MutableMap<String, String> = Collections.synchronizedMap(RecentItemMap())

    /**
     * The third constructor argument turns on access order, so each read moves an entry to the
     * end. After an insert pushes the size past 1000, the least recently used entry is dropped, so
     * the map never holds more than 1000 entries.
     */
    private class RecentItemMap : LinkedHashMap<String, String>(100, 1f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    }

    /**
     * This subclass keeps the full generic type at runtime, so BinaryDecoder can rebuild
     * Item<FeedItem> rather than a raw type.
     */
    private class ItemTypeToken : TypeHolder<CommentaryResult.Item<FeedItem>>()

    companion object {
        private val logger = FlipLog.makeLog("activity")

        fun prefetchAround(currentIndex: Int, groups: List<Group>) {
            // Both ranges are clamped to valid indices. For example, currentIndex 1 with 10 groups
            // gives 0..3 here and 0..6 below. The wider range is coerced so it never starts after
            // or ends before the narrow one.
            val within2Range = IntRange((currentIndex - 2).coerceAtLeast(0), (currentIndex + 2).coerceAtMost(groups.size - 1))
            val within5Range = IntRange(
                (currentIndex - 5).coerceIn(0, within2Range.first),
                (currentIndex + 5).coerceIn(within2Range.last, groups.size - 1)
            )

            val feedItems = ArrayList<FeedItem>()
            for (group in groups.slice(within2Range)) {
                feedItems += group.items
            }

            val backgroundActivityItems = collectActivityItems(feedItems, true)

            // The wider ring is prefetched only when the nearby groups need activity. When both
            // maps share a key, the prefetch entry wins in the + merge.
            if (backgroundActivityItems.isNotEmpty()) {
                val prefetchFeedItems = ArrayList<FeedItem>()

                // only the groups in the wider range that are not already in the narrow one
                for (index in within5Range - within2Range) {
                    prefetchFeedItems += groups[index].items
                }

                val prefetchActivityItems = collectActivityItems(prefetchFeedItems, true)
                val allActivityItems = backgroundActivityItems + prefetchActivityItems

                FlipboardApp.instance.commentaryFetcher.fetchForItems(allActivityItems)
            }
        }

        /**
         * Returns a map from activity id to each item that needs a fetch. For the Today feed the
         * key is the section's social id; otherwise it is the item's socialActivityId. Cross posts
         * always use socialActivityId. A later item with the same key overwrites an earlier one.
         */
        fun collectActivityItems(
            items: List<FeedItem>, includeSubItems: Boolean, isTodayFeed: Boolean = false
        ): Map<String, FeedItem> {
            if (items.isEmpty()) return emptyMap()

            var collectedItems = if (includeSubItems) {
                // collect refersTos and items inside aggregate groups
                val refersToItems = ArrayList<FeedItem>().apply {
                    for (it in items) {
                        it.refersTo?.let(::add)
                    }
                }
                val combinedItems = items.plus(refersToItems)
                val aggregatedItems = ArrayList<FeedItem>().apply {
                    for (item in items) {
                        val itemsInGroup =
                            item.items?.filter { it.id != item.id } ?: emptyList()
                        addAll(itemsInGroup)
                    }
                }

                combinedItems + aggregatedItems
            } else {
                items
            }

            val result: MutableMap<String, FeedItem> = ArrayMap()
            val now = System.currentTimeMillis()

            for (item in collectedItems) {
                // now is read once before the loop, so every item is judged against the same
                // moment.
                if (item.canFetchActivity() && item.shouldFetchActivity(now)) {
                    if (isTodayFeed){
                        item.section?.socialId?.let { result[it] = item }
                    } else {
                        item.socialActivityId?.let { result[it] = item }
                    }
                }
                // Cross posts are checked even when their parent item is not eligible.
                item.crossPosts?.forEach { cp ->
                    if (cp.canFetchActivity() && cp.shouldFetchActivity(now)) {
                        cp.socialActivityId?.let { result[it] = cp }
                    }
                }
            }

            return result
        }
    }

    /**
     * Builds one result with an entry per id. A cache hit gets ttl 60, and a miss becomes an empty
     * placeholder with ttl 10, so it is retried soon. An entry whose decode returns null is left
     * out by mapNotNull. With empty ids the callback is never called.
     */
    private fun respondFromCache(ids: List<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        if (ids.isEmpty()) {
            return
        }

        var itemsFound = 0

        val items: List<CommentaryResult.Item<FeedItem>> = ids.mapNotNull {
            val entry = itemCache[it]
            val result =
                if (entry != null) {
                    val item = BinaryDecoder.decode(entry, ItemTypeToken())
                    if (item != null) {
                        // set a shorter TTL this time
                        item.ttl = 60  // 1 minute
                        itemsFound++
                    }
                    item
                } else {
                    // make up an empty item with a short TTL
                    CommentaryResult.Item<FeedItem>(it, ttl = 10)
                }
            result
        }

        if (itemsFound > 0) {
            if (logger.isEnabled) {
                logger.d("found $itemsFound cached entries of ${ids.size}")
            }
        }

        onFetchSuccess(CommentaryResult(items))
    }

    private fun cacheItems(result: CommentaryResult<FeedItem>) {
        for (item in result.items) {
            // Items without an id are skipped, and a repeated id overwrites the older entry.
            itemCache[item.id ?: continue] = BinaryDecoder.encode(item)
        }
    }

    /**
     * putIfAbsent claims each id atomically, so an id already claimed by another call, or repeated
     * within ids, is requested only once. Ids containing "synthetic" are never fetched. If nothing
     * is left, the callback gets an empty result right away.
     */
    fun fetch(ids: Collection<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        val newIds = ArrayList<String>().apply {
            for (id in ids) {
                // filter out ids that are currently in flight
                // also exclude synthetic ids
                if (!id.contains("synthetic") && inFlightIds.putIfAbsent(id, id) == null) {
                    add(id)
                }
            }
        }

        if (logger.isEnabled) {
            logger.d("${newIds.size} of ${ids.size} ids need fetching")
        }

        if (newIds.isEmpty()) {
            onFetchSuccess(CommentaryResult<FeedItem>())
            return
        }

        val app = FlipboardApp.instance

        when {
            !app.networkManager.isConnected -> {
                // The claimed ids are released at once because no request will run, which lets a
                // later call retry them.
                inFlightIds.keys.removeAll(newIds)

                if (logger.isEnabled) {
                    logger.d("not fetching activity for ${newIds.size} items, no connection")
                }

                respondFromCache(newIds, onFetchSuccess)
            }
            app.networkManager.isMissingWifi -> {
                inFlightIds.keys.removeAll(newIds)

                if (logger.isEnabled) {
                    logger.d("not fetching activity for ${newIds.size} items, no wifi")
                }

                respondFromCache(newIds, onFetchSuccess)
            }
            else -> {
                if (logger.isEnabled) {
                    logger.d("fetching activity for ${newIds.size} items")
                }

                // On success the result is cached, then the callback runs. On error the ids are
                // released and the callback is answered from the cache. On completion the ids are
                // released only after 1000 ms, so repeated prefetches within that window skip
                // them.
                app.accountService.activityApi
                    .getActivityFeed(newIds).subscribeOnIoThread().doOnNext {
                        cacheItems(it)
                        onFetchSuccess(it)
                    }.doOnError {
                        inFlightIds.keys.removeAll(newIds)
                        respondFromCache(newIds, onFetchSuccess)
                    }.doOnComplete {
                        // leave some time before allowing the ids to be requested again
                        app.postDelayedFunction(1000L) {
                            inFlightIds.keys.removeAll(newIds)
                        }
                    }.subscribeWith(EmptyObserver<CommentaryResult<FeedItem>>())
            }
        }
    }

    /**
     * The map's keys are the ids sent to fetch and matched against result ids. Each matching
     * item's activity expires at now plus its ttl, so a cache hit with ttl 60 (one minute) expires
     * a minute after now.
     */
    fun fetchForItems(itemMap: Map<String, FeedItem>) {
        fetch(itemMap.keys) { result ->
            if (logger.isEnabled) {
                logger.d("result ${result.items}")
            }

            val now = System.currentTimeMillis()

            for (item in result.items) {
                val feedItem = itemMap[item.id]

                // A result id that is not in itemMap is logged and skipped.
                if (feedItem == null) {
                    if (logger.isEnabled) {
                        logger.d("null item for ${item.id}")
                    }
                    continue
                }

                feedItem.setActivity(item, now + item.ttl.toMillis())
            }
        }
    }
}
