/*
 * Buffers the posts a Section feed emits for one search tab, writes them into that tab of
 * SearchView2 when the feed ends Empty or Failed, and logs the outcome. The items list is shared
 * across events: Started clears it, Items appends to it and Empty or Failed flushes it, so events
 * must arrive in that order.
 */
package app.search.ui

import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import app.feed.Post
import io.reactivex.rxjava3.functions.Consumer
internal class SectionEventConsumer(
        private val items: MutableList<Post<FeedItem>>,
        private val searchView: SearchView2,
        private val tabPosition: Int,
        private val section: Section
) : Consumer<Any> {
    fun handleSectionEvent(event: Section.FeedUpdate) {
        when (event) {
            is Section.FeedUpdate.Started -> {
                // Each load starts from an empty buffer, so posts from a previous load do not
                // carry over.
                items.clear()
            }
            is Section.FeedUpdate.Items -> {
                val item = event.item.toValidItem()
                // toValidItem may yield a non-post, and such items are skipped.
                if (item is Post<*>) {
                    @Suppress("UNCHECKED_CAST")
                    items.add(item as Post<FeedItem>)
                }
            }
            is Section.FeedUpdate.Empty,
            is Section.FeedUpdate.Failed -> {
                // If the tab still shows its EmptyItem placeholder and nothing arrived, a
                // FooterItem replaces it instead of an empty list.
                val firstItem = searchView.resultsAdapter.getTabItems()[tabPosition].getOrNull(0)
                val list = if (firstItem is EmptyItem && items.isEmpty()) {
                    listOf(FooterItem())
                } else {
                    items.map { SearchPostItem(section, it) }
                }
                // The third argument is the tab's last row index, e.g. 4 for a tab holding 5 rows.
                searchView.updateTabRows(
                        list,
                        tabPosition,
                        searchView.resultsAdapter.getTabItems()[tabPosition].size - 1
                )
                val isFailedEvent = event is Section.FeedUpdate.Failed
                // Loading stays enabled only when a failure left no items; an Empty event, or any
                // fetched item, disables it.
                searchView.storyLoadEnabled = isFailedEvent && items.isEmpty()

                val success = !isFailedEvent
                val nav = if (event.isLoadMore) {
                    "more_article_request"
                } else {
                    "article_search"
                }
                val latency = System.currentTimeMillis() - searchView.lastLoadTime
                SearchAnalytics.logSearchReceived(searchView.queryText, searchView.submittedQuery, items.size, nav, 0, "main_search", latency, if (success) 1 else 0)
            }
            else -> {
            }
        }
    }


    override fun accept(event: Any) {
        handleSectionEvent(event as Section.FeedUpdate)
    }
}
