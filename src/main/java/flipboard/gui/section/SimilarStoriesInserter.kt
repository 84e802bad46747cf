/*
 * Watches for feed items that carry a more-stories section link and, after a remotely configured
 * delay, inserts one related story next to them. insertSimilarStories keeps a single pending
 * subscription. The subscription fetches related groups through loadRelatedStories and drops
 * hidden items and items whose source repeats one already in the section. On the main thread it
 * tags the ad unit with the story's domain and hands the first remaining story to
 * articleInsertHandler.
 */
package flipboard.gui.section

import app.experiments.RemoteConfigFlags
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import serialization.BinaryDecoder
import json.JsonStreams
import rx.ObserverAdapter
import okhttp3.ResponseBody
import app.util.PendingIntentFlags
import app.util.isNotNullOrEmpty
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import java.util.HashSet
import java.util.concurrent.TimeUnit

class SimilarStoriesInserter(private val section: Section, private val articleInsertHandler: (FeedItem) -> Unit) {
    /**
     * Holds the triggering items, not the inserted stories; only clearInsertedItems empties it.
     */
    private val insertedItems = HashSet<FeedItem>()
    private val logger = FlipLog.getLog(SimilarStoriesInserter::class.java.simpleName)
    /**
     * Non-null only while an insertion is pending; doFinally resets it.
     */
    private var subscription: Disposable? = null

    /**
     * AMP items are matched by AMP URL, others by source URL, against both loaded and visible
     * items.
     */
    private fun hasDuplicateSource(feedItem: FeedItem): Boolean {
        return if (feedItem.isAMP) {
            section.items.any { it.sourceAMPURL == feedItem.sourceAMPURL } || section.visibleItems.any { it.sourceAMPURL == feedItem.sourceAMPURL }
        } else {
            section.items.any { it.sourceURL == feedItem.sourceURL } || section.visibleItems.any { it.sourceURL == feedItem.sourceURL }
        }
    }

    /**
     * Decodes the response on the IO thread, keeps only groups with children, and emits each
     * group's child list.
     */
    private fun loadRelatedStories(remoteId: String) = FlipboardManager.instance.accountService.api.getRelatedStories(remoteId)
            .subscribeOnIoThread()
            .flatMap { RelatedItemsParser.toFeedItems(it) }
            .filter(GroupItemFilter::isNonEmptyGroup)
            .map(GroupItemsExtractor::getItemsOrEmpty)

    private fun wasInserted(feedItem: FeedItem) = feedItem in insertedItems

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /**
     * Passing false does nothing.
     */
    fun cancelSimilarInsertion(cancelPending: Boolean) {
        if (cancelPending) {
            logger.debug("Canceling similar article insertion")
            subscription?.dispose()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun insertSimilarStories(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid

        if (remoteId.isNullOrEmpty()) {
            logger.debug("No provided section links to retrieve similar stories.")
            return
        }

        val delaySeconds = RemoteConfigFlags.insertSimilarArticleDelaySeconds

        // A negative delay turns insertion off; zero inserts without waiting.
        if (delaySeconds < 0 || wasInserted(feedItem)) {
            // configured behavior is to not insert, or we've already inserted similar articles
            // for the current feedItem, so we can bail out.
            return
        }

        // Only the most recent item's timer and request stay alive.
        subscription?.dispose()
        subscription = (Observable.just(remoteId)
                .delay(delaySeconds, TimeUnit.SECONDS)
                .flatMap(::loadRelatedStories)
                .map { it.filter { !FlipboardManager.instance.currentUser.shouldHideItem(it, true) && !hasDuplicateSource(it) } }
                .map { it.firstOrNull() ?: PendingIntentFlags.instance.lock }
                .filter(NonSentinelFilter::test) as Observable<FeedItem>)
                .observeOnMainThread()
                .doOnNext { similarFeedItem ->
                    val adHints = section.meta.adHints
                    // Runs only when ad hints, the GAM ad unit and its kvs all exist. For example,
                    // source_domains of ["a.com"] with source domain "b.com" becomes ["a.com",
                    // "b.com"], while a repeated "a.com" adds nothing.
                    similarFeedItem.sourceDomain?.let { sourceDomain ->
                        adHints?.gamAdUnit?.let { gamAdUnit ->
                            gamAdUnit.kvs?.let { kvs ->
                                val sourceDomains = (kvs["source_domains"] as? List<String>).orEmpty().toMutableList()
                                if (sourceDomain !in sourceDomains) {
                                    sourceDomains += sourceDomain
                                }

                                // Update the source_domains key value pairs
                                gamAdUnit.kvs = kvs.toMutableMap().apply {
                                    put("source_domains", sourceDomains)
                                }
                            }
                        }
                    }

                    // ...then insert the similar article
                    logger.debug("Attempting to insert similar feed item: ${similarFeedItem.title}")
                    // Runs on the main thread because of observeOnMainThread.
                    articleInsertHandler(similarFeedItem)
                    // Recording the triggering item makes later calls for it stop at wasInserted.
                    // Adding the story to visibleItems lets hasDuplicateSource reject it next
                    // time.
                    insertedItems += feedItem
                    section.visibleItems += similarFeedItem
                }
                .doFinally { subscription = null }
                .subscribeWith(ObserverAdapter())
    }

    private object NonSentinelFilter {
        fun test(value: Any?) = value != PendingIntentFlags.instance.lock
    }

    private object GroupItemsExtractor {
        fun getItemsOrEmpty(item: FeedItem): List<FeedItem> = item.items ?: emptyList()
    }

    private object GroupItemFilter {
        fun isNonEmptyGroup(item: FeedItem) = item.isGroup && item.items.isNotNullOrEmpty()
    }

    private object RelatedItemsParser {
        /**
         * Items are decoded from the byte stream as the Observable is iterated, not parsed up
         * front.
         */
        fun toFeedItems(response: ResponseBody) = response.byteStream().let { api ->
            BinaryDecoder.fromJsonStreaming(api, FeedItem::class.java)
                    .let(JsonStreams::toIterable)
                    .let { Observable.fromIterable(it) }
        }
    }
}
