package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock.elapsedRealtime
import android.util.Log
import app.usage.UsageEventFactory
import feed.cards.AdStoryboardCard
import feed.cards.FeedActionsItem
import feed.cards.FeedItemsProvider
import feed.cards.GroupablePackageItem
import feed.cards.ListItem
import flipboard.gui.section.item.ItemLayoutStyle
import flipboard.history.ViewHistoryHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.CommonEventData.*
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.FlipLog
import rx.ConflatedState
/**
 * Tracks one section viewing session: which feed items were on screen and for how long, flip, tap
 * and load counters, and paused time. It sends usage events when the section is entered and when
 * it is viewed. Constructor values stay the same across sessions, except navFromSection and
 * navFromItem, which are cleared after the first viewed event.
 */
class SectionTracker(
        private val isScrollingFeed: Boolean = false,
        private val isInHomeCarousel: Boolean = false,
        private val parentSection: Section? = null,
        private var navFromSection: Section? = null,
        private var navFromItem: FeedItem? = null
) {
    companion object {
        /**
         * No member of this class reads or writes this shared state.
         */
        @JvmField
        val sharedCache = ConflatedState<SectionTimeSpent>()
    }

    /**
     * Computed once at construction, so it keeps its value after navFromItem is set to null in
     * logSectionViewed.
     */
    private val promoted = navFromItem?.isSponsoredStoryboard == true
    /**
     * Replaced with a fresh instance at the end of logSectionViewed, so every per-session counter
     * and set resets at the same moment.
     */
    private var sessionValues = SessionValues()

    /**
     * Compares the visible list with the previously tracked set. Entries that are no longer
     * visible are reported along with their children. Entries that are still visible are reused,
     * so their startTime carries over. For example, previous {A,B} and visible [B,C] reports A and
     * returns {B (original start), C (new start)}, with newItems = 1.
     */
    private fun updateItemValues(currentVisibleItems: List<FeedItem>, section: Section, originalNavFrom: String, previousItems: Set<ItemValues>): Set<ItemValues> {
        // if item is no longer visible it has been scrolled past
        previousItems.filter { it.feedItem !in currentVisibleItems }.forEach {
            recordItemView(section, it.feedItem, it.navFrom, elapsedRealtime() - it.startTime, it.remoteIds, it.roundedUp)
            it.remoteIds.clear()
            // Children are reported with their own start time and navFrom, but only one level
            // deep; grandchildren are not reported here.
            it.children.forEach { child: ItemValues ->
                recordItemView(section, child.feedItem, child.navFrom, elapsedRealtime() - child.startTime, child.remoteIds, child.roundedUp)
            }
            it.children = setOf()
        }

        val itemValues = LinkedHashSet<ItemValues>()
        var newItems = 0
        currentVisibleItems.forEach { feedItem ->
            val existingItem = previousItems.find { it.feedItem == feedItem }
            if (existingItem == null) {
                itemValues.add(ItemValues(feedItem, originalNavFrom))
                newItems++
            } else {
                itemValues.add(existingItem)
            }
        }
        // Only items seen for the first time add to loadedItemCount, which becomes flip_count for
        // scrolling feeds.
        addLoadedItems(newItems)
        return itemValues
    }

    /**
     * For example, in the carousel with a parent of type "topic" this gives "home_carousel|topic";
     * with no parent it gives "single_section".
     */
    private fun buildEventMethod() = (if (isInHomeCarousel) "home_carousel" else "single_section") + (parentSection?.let { "|${it.type}" } ?: "")

    /**
     * Time since the section was entered, minus all paused time. If no enter was logged,
     * sessionStartTime is 0 and this is the time since boot.
     */
    private fun getLayoutTimeSpent() = elapsedRealtime() - sessionValues.sessionStartTime - sessionValues.pausedTime

    private fun getSessionDuration() = getLayoutTimeSpent() + sessionValues.subActivitiesTime

    private fun recordItemView(section: Section, feedItem: FeedItem, navFrom: String, timeSpent: Long, remoteIds: Set<String>, roundedUp: Boolean) {
        // displayedItems is a HashSet, so each item is reported at most once per session, even if
        // it scrolls away and comes back.
        if (sessionValues.displayedItems.add(feedItem)) {
            UsageEventFactory.submitItemDisplayed(section, feedItem, navFrom, roundedUp, promoted, timeSpent, remoteIds)
            if (feedItem.isRateMe) {
                val manager = FlipboardManager.instance
                // The count is kept in preferences and goes up each time a rate-me item is
                // reported; the new value is sent as number_items.
                val displayCount = manager.preferences.getInt("rate_me_shown_count", 0) + 1
                UsageEvent.create(EventAction.enter, EventCategory.alert)
                        .set(type, "rate_app")
                        .set(number_items, displayCount)
                        .submit()
                manager.preferences.edit().putInt("rate_me_shown_count", displayCount).apply()
            }
        }
    }

    /**
     * Does nothing unless parentItem is a currently tracked top-level item. Otherwise it replaces
     * that item's child tracking with the result of the comparison and adds the remote ids of the
     * given items.
     */
    fun updateChildItems(items: List<FeedItem>, parentItem: FeedItem, section: Section, navFrom: String) {
        sessionValues.children.find { it.feedItem == parentItem }?.let {
            it.children = updateItemValues(items, section, navFrom, it.children)
            it.remoteIds.addAll(items.mapNotNull { it.remoteid })
        }
    }

    @Synchronized
    fun updateVisibleItems(currentVisibleItems: List<FeedItem>, section: Section, originalNavFrom: String) {
        // After the comparison, grid discovery modules have their nested items tracked as children
        // under the fixed navFrom "discovery_module_grid".
        sessionValues.children = updateItemValues(currentVisibleItems, section, originalNavFrom, sessionValues.children)
        sessionValues.children.forEach { child ->
            if (child.feedItem.isDiscoMod && child.feedItem.discoModStyle == ItemLayoutStyle.GRID)
                child.feedItem.items?.let {
                    updateChildItems(it, child.feedItem, section, "discovery_module_grid")
                }
        }
    }

    /**
     * Turns list rows into FeedItems: provider rows give all their items, package items and ad
     * storyboard cards give one item each, and other row kinds give nothing.
     */
    @Synchronized
    fun onFeedItemsVisible(currentVisibleItems: List<ListItem>, section: Section, originalNavFrom: String) {
        // a visible actions item marks the end of the feed
        if (currentVisibleItems.any { it is FeedActionsItem }) reachedEndOfFeed = true
        updateVisibleItems(currentVisibleItems
                .filter { it !is FeedActionsItem }
                .flatMap {
                    when (it) {
                        is FeedItemsProvider -> it.items.map { it.value }
                        is GroupablePackageItem<*> -> listOf(it.item.value)
                        is AdStoryboardCard -> listOf(it.item)
                        else -> emptyList()
                    }
                }, section, originalNavFrom)
    }


    /**
     * Uses the same lookup as updateChildItems, but only adds remote ids and leaves child timing
     * alone.
     */
    fun addChildRemoteIds(items: List<FeedItem>, parentItem: FeedItem) {
        sessionValues.children.firstOrNull { it.feedItem == parentItem }?.let {
            it.remoteIds.addAll(items.mapNotNull { it.remoteid })
        }
    }

    /**
     * Once any ad has been added, this is the number of distinct ads; until then it is pageCount.
     */
    fun getViewCount() = sessionValues.ads?.size ?: sessionValues.pageCount

    fun getFilter() = sessionValues.filter

    fun setFilter(value: UsageEvent.Filter?) {
        sessionValues.filter = value
    }

    var flipCount: Int
        get() = sessionValues.flipCount
        set(value) {
            sessionValues.flipCount = value
        }

    var tapCount: Int
        get() = sessionValues.itemTappedCount
        set(value) {
            sessionValues.itemTappedCount = value
        }

    val isPaused: Boolean
        get() = sessionValues.paused

    var reachedEndOfFeed: Boolean
        get() = sessionValues.reachedEndOfFeed
        set(value) {
            sessionValues.reachedEndOfFeed = value
        }

    var subActivitiesTime: Long
        get() = sessionValues.subActivitiesTime
        set(value) {
            sessionValues.subActivitiesTime = value
        }

    fun incrementLoadCount() {
        sessionValues.pageCount++
    }

    fun addLoadedItems(count: Int) {
        sessionValues.loadedItemCount += count
    }


    fun addAd(ad: Ad) {
        // Created on first use, so ads stays null until an ad arrives, which is what changes what
        // getViewCount returns.
        sessionValues.ads = sessionValues.ads ?: mutableSetOf()
        sessionValues.ads?.add(ad)
    }


    /**
     * Does nothing until logSectionEnter has marked the session active.
     */
    fun pause() {
        if (sessionValues.sessionActive) {
            sessionValues.pausedTimestamp = elapsedRealtime()
            sessionValues.paused = true
        }
    }

    fun resume() {
        if (sessionValues.sessionActive) {
            // A pausedTimestamp of 0 means the session was never paused. For example, a pause at
            // 10,000 and a resume at 13,000 adds 3,000 ms.
            if (sessionValues.pausedTimestamp > 0) sessionValues.pausedTime += elapsedRealtime() - sessionValues.pausedTimestamp
            sessionValues.paused = false
        }
    }

    /**
     * Ends the session. It resumes first so the current pause is counted, sends the section viewed
     * event, reports the item that led here once, sends end of feed if reached, reports the items
     * still visible, then resets the session.
     */
    fun logSectionViewed(section: Section, navFrom: String) {
        if (sessionValues.paused) {
            resume()
        }
        // Scrolling feeds send the loaded item count; paged feeds send flips + 1, so the first
        // page counts. The duration is also -1 when no enter was logged.
        val flipOrLoadedItems = if (isScrollingFeed) sessionValues.loadedItemCount else sessionValues.flipCount + 1
        // durations over 12 hours are treated as inaccurate
        val sessionDuration = if (sessionValues.sessionStartTime > 0 && getSessionDuration() <= (1000 * 60 * 60 * 12)) getSessionDuration() else -1L

        val event: UsageEvent = UsageEvent.create(EventAction.viewed, EventCategory.section)
                .set(section_id, section.remoteId)
                .set(target_id, parentSection?.remoteId)
                .set(partner_id, section.partnerId)
                .set(item_density_override, section.prominenceOverride)
                .set(ad_type, section.sectionName)
                .set(referring_section_id, section.sectionDescription)
                .set(nav_from, navFrom)
                .set(type, section.type)
                .set(layout_time_spent, getLayoutTimeSpent())
                .set(tap_count, sessionValues.itemTappedCount)
                .set(number_items, sessionValues.displayedItems.size)
                .set(flip_count, flipOrLoadedItems)
                .set(view_count, getViewCount())
                .set(method, buildEventMethod())
        if (promoted) event.set(CommonEventData.promoted, true)
        if (isScrollingFeed) {
            // Sends 1 only if a FeedActionsItem became visible during the session.
            event.set(success, if (reachedEndOfFeed) 1 else 0)
        }
        // A duration of -1 leaves time_spent out of the event.
        if (sessionDuration < 0) {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "time_spent in section is too high/low to be accurate")
            }
        } else {
            event.set(time_spent, sessionDuration)
        }
        getFilter()?.let { event.set(filter, it) }
        event.submit()
        navFromItem?.let {
            UsageEventFactory.submitItemViewed(it, navFromSection,
                    isScrollingFeed && reachedEndOfFeed,
                    flipOrLoadedItems, 1, sessionDuration,
                    navFrom, null, isPromoted = promoted)
        }
        // Cleared so later sessions of this tracker do not report the item that led here again.
        navFromSection = null
        navFromItem = null

        if (reachedEndOfFeed && isScrollingFeed) {
            UsageEventFactory.createSectionEvent(EventCategory.general, EventAction.end_of_feed, section)
                    .set(method, "never_load_more")
                    .submit()
        }
        // An empty list makes every tracked item count as scrolled past, so those views are
        // recorded before the reset discards them.
        updateVisibleItems(emptyList(), section, navFrom)
        // The new sessionActive is false, so pause and resume do nothing until the next
        // logSectionEnter.
        sessionValues = SessionValues()
    }


    /**
     * Starts session timing, so it must come before logSectionViewed for time_spent to be sent. It
     * also sends the enter event, the item enter event with a history entry, and a Firebase
     * Analytics event.
     */
    fun logSectionEnter(section: Section, navFrom: String) {
        sessionValues.sessionActive = true
        sessionValues.sessionStartTime = elapsedRealtime()
        UsageEventFactory.createSectionEvent(EventCategory.section, EventAction.enter, section)
                .set(target_id, parentSection?.remoteId)
                .set(nav_from, navFrom)
                .set(method, buildEventMethod())
                .apply {
                    if (promoted) set(CommonEventData.promoted, true)
                }
                .submit(true)

        // Not null only before the first logSectionViewed clears it.
        navFromItem?.let {
            UsageEventFactory.createItemEnterEvent(
                    it,
                    navFromSection,
                    navFrom, null, -1, promoted).submit()
            ViewHistoryHelper.createAndInsertViewHistoryItem(it)
        }

        val fb = FlipboardManager.instance.firebaseAnalytics
        val bundle = Bundle()

        bundle.putString("item_id", section.remoteId)
        bundle.putString("source", navFrom)
        // Title and type are added to the bundle only when they are not null.
        section.title?.let { bundle.putString("item_name", it) }
        section.type?.let { bundle.putString("content_type", it) }

        fb.logEvent("section_enter", bundle)
    }



    /**
     * Flags only items tracked at the top level, not children. The flag is sent once the item is
     * reported as scrolled past.
     */
    @Synchronized
    fun markRoundedUp(roundUpItems: List<FeedItem>) {
        sessionValues.children.forEach { children ->
            if (roundUpItems.contains(children.feedItem)) children.roundedUp = true
        }
    }



    /**
     * shownItems is separate from displayedItems, so impressions are limited to one per item per
     * session, independently of view reports.
     */
    fun logItemImpression(section: Section?, item: FeedItem, displayStyle: String, type: String, position: Int) {
        if (sessionValues.shownItems.add(item)) {
            UsageEventFactory.submitPageboxDisplay(section?.remoteId, displayStyle, type, item, position)
        }
    }

    /**
     * Equality uses only feedItem and navFrom, so a set holds one entry per pair no matter what
     * its timing, children, remote ids or rounded-up flag are.
     */
    private class ItemValues(val feedItem: FeedItem, val navFrom: String) {
        /**
         * Set when the entry is created, which is when the item is first seen visible.
         */
        val startTime = elapsedRealtime()
        var children: Set<ItemValues> = setOf()
        val remoteIds: MutableSet<String> = mutableSetOf()
        var roundedUp = false

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ItemValues) return false

            if (feedItem != other.feedItem) return false
            if (navFrom != other.navFrom) return false

            return true
        }

        override fun hashCode(): Int {
            var result = feedItem.hashCode()
            result = 31 * result + navFrom.hashCode()
            return result
        }

        override fun toString(): String {
            return "ItemValues(feedItem=$feedItem, navFrom=$navFrom)"
        }
    }

    /**
     * Per-session state; every time value is in elapsedRealtime milliseconds.
     */
    private data class SessionValues(
            var sessionStartTime: Long = 0,
            var pausedTime: Long = 0,
            var pausedTimestamp: Long = 0,
            var itemTappedCount: Int = 0,
            var flipCount: Int = 0,
            var subActivitiesTime: Long = 0,
            var reachedEndOfFeed: Boolean = false,
            var paused: Boolean = false,
            var sessionActive: Boolean = false,
            var filter: UsageEvent.Filter? = null
    ) {
        var loadedItemCount = 0
        var pageCount = 0
        var ads: MutableSet<Ad>? = null
        var children: Set<ItemValues> = setOf()
        /**
         * Items already sent as pagebox impressions this session.
         */
        val shownItems = HashSet<FeedItem>()
        /**
         * Items already reported as displayed this session.
         */
        val displayedItems = HashSet<FeedItem>()
    }
}
