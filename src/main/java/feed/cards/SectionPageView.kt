/*
 * Named function objects that adapt a SectionPageView or a PackageActionBar to callback
 * interfaces. The page-view adapters forward each call straight to the page, so every invocation
 * sees its current URLs, brand-safety keys, placed ads and refresh behavior rather than a stored
 * snapshot. The action-bar actions hold a section or link and resolve the activity from the view
 * only when invoked, then start a mute, report, share, options, block or navigation flow. The
 * closing singletons are stream helpers: two event filters, an error logger and a pass-through
 * mapper.
 */
package feed.cards

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionTracker
import app.ads2.SectionActionHandler
import app.ads2.SectionStateStore
import app.feed.FeedItem2
import app.feed.GroupItem
import app.feed.SectionItem
import app.usage.UsageEventFactory
import app.util.AgentInfoHolder
import app.util.observeOnMainThread
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.SectionPageContainer
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SimilarStoriesInserter
import flipboard.model.Ad
import flipboard.model.FeedItemRenderHints
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.space.TopicSpacePage
import ads.SectionScrollHandler
import kotlin.jvm.internal.Ref
import app.ads2.CrashlyticsLogger
import flipboard.gui.section.GroupMagazineHelper
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SheetOptions
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import ads.ActionBarTracker
import ads.BrandSafetyTargetingKeys
import ads.MagazineActions
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import app.util.ActivityTracker
import java.util.TreeMap

/**
 * Recomputed on every invoke, so the result reflects the page at call time.
 */
private class NeighboringUrlsProvider(private val pageView: SectionPageView) : Function0<List<String>> {
    override fun invoke(): List<String> {
        return pageView.getNeighboringUrls()
    }
}

private class BrandSafetyKeysProvider(private val pageView: SectionPageView) : Function0<BrandSafetyTargetingKeys?> {
    override fun invoke(): BrandSafetyTargetingKeys? {
        return pageView.getBrandSafetyTargetingKeys()
    }
}

/**
 * Every ad holder delivered to this callback is handed to the page view's tryToPlaceAd.
 */
private class AdPlacementHandler(private val pageView: SectionPageView) : Function1<FeedAdManager.AdSlot, Unit> {
    override fun invoke(ad: FeedAdManager.AdSlot) {
        pageView.tryToPlaceAd(ad)
    }
}

/**
 * Returns the page view's own map, ordered by its Int keys because it is a TreeMap.
 */
private class PlacedAdsProvider(private val pageView: SectionPageView) : Function0<TreeMap<Int, FeedAdManager.AdSlot>> {
    override fun invoke(): TreeMap<Int, FeedAdManager.AdSlot> {
        return pageView.getPlacedAds()
    }
}

private class SimilarArticleInserter(private val pageView: SectionPageView) : Function1<FeedItem, Unit> {
    override fun invoke(similarArticle: FeedItem) {
        pageView.tryInsertSimilarArticle(similarArticle)
    }
}

private class MutedSourcesChangedHandler(private val pageView: SectionPageView) : Function0<Unit> {
    override fun invoke() {
        pageView.notifyMutedSourcesChanged()
    }
}

/**
 * Disabling the feed filter triggers a page refresh with false as the argument.
 */
private class FeedFilterDisableAction(private val pageView: SectionPageView) : Function0<Unit> {
    override fun invoke() {
        pageView.refresh(false)
    }
}

/**
 * The view may be null; the activity is looked up from it only when the action runs.
 */
private class LinkSectionAction(view: PackageActionBar, link: FeedSectionLink) : Function0<Unit> {

    private val view: PackageActionBar
    private val link: FeedSectionLink

    init {
        this.view = view
        this.link = link
    }

    override fun invoke() {
        SocialHelper.confirmMuteUser(ActionTracker.getActivity(view), link)
    }
}

/**
 * Asks GroupMagazineHelper to remove the current user from the section's contributors.
 */
private class SectionLaunchAction(view: PackageActionBar, section: Section) : Function0<Unit> {

    private val view: PackageActionBar
    private val section: Section

    init {
        this.view = view
        this.section = section
    }

    override fun invoke() {
        GroupMagazineHelper.tryRemoveSelfFromContributors(ActionTracker.getActivity(view), section)
    }
}

private class SectionAuthorAction(view: PackageActionBar, private val moduleName: String, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        // The author username is read from section.meta at invoke time, not when the action is
        // built.
        SocialHelper.ModerationHelper.reportUser(ActionTracker.getActivity(view), moduleName, section.meta.authorUsername, section)
    }
}

private class MagazineSectionAction(view: PackageActionBar, section: Section) : Function0<Unit> {

    private val view: PackageActionBar
    private val section: Section

    init {
        this.view = view
        this.section = section
    }

    /**
     * Shares the first of the current user's magazines whose remoteid equals the section's remote
     * id, tagged "section_item"; if none matches, nothing happens.
     */
    override fun invoke() {
        val user = FlipboardManager.instance.getCurrentUser()
        for (magazine in user.magazines) {
            if (magazine.remoteid == section.getRemoteId()) {
                MagazineActions.shareMagazine(magazine, context, null, "section_item")
                break
            }
        }
    }

    /**
     * Evaluated on each access, so it uses the view's activity at that moment.
     */
    private val context
        get() = ActionTracker.getActivity(view)
}

private class SectionOverflowMenuAction(view: PackageActionBar, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {

        // Opens magazine options for the section, recording the overflow menu as the trigger and
        // "layout" as the source.
        MagazineActions.showMagazineOptions(
                ActionTracker.getActivity(view), section, true,
                UsageEvent.MethodEventData.overflow_menu, "layout")

    }
}

private class SectionSubscribeAction(private val section: Section, view: PackageActionBar) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        // Toggles the block state of the section using the view's activity.
        SocialHelper.toggleBlock(section, ActionTracker.getActivity(view))

    }
}

private class SectionLayoutAction(view: PackageActionBar, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        // Activity is resolved at click time and the flip is recorded with the "layout" source.
        val context = ActionTracker.getActivity(view)
        SectionActionDispatcher.dispatchFlipAction(SectionNavigationArgs(context,
                section, "layout"), SectionItemRequest.SectionTarget(section))
    }
}

private class SectionNavBarAction(view: PackageActionBar, private val section: Section) : Function0<Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    override fun invoke() {
        val context = ActionTracker.getActivity(view)
        // Opens the section's share sheet tagged "layout_nav_bar".
        SectionActionDispatcher.dispatchShare(SectionNavigationArgs(context,
                section, "layout_nav_bar"), SheetOptions.SectionSheetOptions(section))
    }
}

private class NavBarLayoutToggle(view: PackageActionBar, private val section: Section) : Function1<Boolean, Unit> {

    private val view: PackageActionBar

    init {
        this.view = view
    }

    /**
     * Forwards whether the nav bar is expanded along with the section and activity.
     */
    override fun invoke(navBarExpanded: Boolean) {
        ActionBarTracker.openFollowedTopic(ActionTracker.getActivity(view), section, "layout_nav_bar", navBarExpanded)
    }
}

/**
 * Passes only Stopped activity events; every other event type is dropped.
 */
private object SpecificEventFilter : Predicate<ActivityTracker.ActivityEvent> {
    override fun test(activityEvent: ActivityTracker.ActivityEvent): Boolean {
        return activityEvent is ActivityTracker.ActivityEvent.Stopped
    }
}

private object ErrorLogger : Consumer<Throwable> {

    /**
     * Sends any stream error to CrashlyticsLogger with no extra message.
     */
    override fun accept(throwable: Throwable) {
        CrashlyticsLogger.logException(throwable, null)
    }
}

private object IdentityMapper : Function<Any, Any> {

    /**
     * Returns its input unchanged, so mapped streams keep their events as they are.
     */
    override fun apply(event: Any): Any {
        return event
    }
}

private object ServiceInstanceFilter : Predicate<Any> {
    /**
     * Lets through only SectionRequest instances.
     */
    override fun test(event: Any): Boolean {
        return event is SectionRequest
    }
}

/**
 * A section's feed as one scrolling list (phones: a topic's sub-tab, a section opened from the home
 * carousel, local TV). The items of [section] are turned into [ListItem]s by [PackageItemFactory]
 * and shown by a [SectionFeedAdapter]; pulling down refreshes the section, scrolling near the end
 * loads the next page, and the visible items are reported to the section's [SectionTracker].
 */
class SectionPageView(
    private val activity: FlipboardActivity,
    model: SectionStateStore,
    section: Section,
    navFrom: String,
    private val launchedFromOtherApp: Boolean,
    private val isInHomeCarousel: Boolean,
    private val topOffset: Int = 0,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: TopicSpacePage.ParcelableState? = null,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val isLocalTv: Boolean = false,
) : SectionScrollHandler(section, model, navFrom) {

    /** Events of the ad views in the list. */
    interface AdListener2 {
        /** The ad was bound to [view]. */
        fun onAdShown(ad: Ad, view: View)

        /** The ad's view session began: the ad counts as seen. */
        fun onAdImpression(ad: Ad)

        /** The ad's view session ended. */
        fun onAdSessionEnded(ad: Ad)

        fun onAdClicked(ad: Ad, view: View)
    }

    private val container = SectionPageContainer(activity)
    private val listWrapper: ActivePageRecyclerViewWrapper = container.getActivePageRecyclerViewWrapper()
    override val recyclerView: RecyclerView = listWrapper.recyclerView
    override val layoutManager = LinearLayoutManager(activity)
    override val sectionState = SectionTracker(true, isInHomeCarousel, parentSection, navFromSection, navFromItem)

    private val similarStoriesInserter = SimilarStoriesInserter(boundSection, SimilarArticleInserter(this))
    private val actionHandler = SectionActionHandler(
        activity, parentSection, boundSection, onUserSelectedSubsection, model, navFromItem,
        MutedSourcesChangedHandler(this), navFrom, similarStoriesInserter
    )
    /** Places the ads it receives into the list (see [tryToPlaceAd]). */
    private val adManager = FeedAdManager.create(
        boundSection.remoteId,
        FeedAdManager.SizeProvider { Point(recyclerView.width, recyclerView.height) },
        AdPlacementHandler(this)
    )
    private val adapter: SectionFeedAdapter

    /** Ads placed in the list, by list position. */
    private val placedAds = TreeMap<Int, FeedAdManager.AdSlot>()
    private val adViews = HashMap<Ad, View>()
    private var loadingMore = false
    private var refreshing = false
    /** Set when the items (re)load: the ad manager starts a new cycle over them. */
    private var adsNeedInit = true
    private var landedPosition = RecyclerView.NO_POSITION

    init {
        adapter = SectionFeedAdapter(
            boundSection, parentSection, actionHandler, adManager, AdListener(),
            sectionState, subsectionsBarState,
        )
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.setPadding(recyclerView.paddingLeft, topOffset, recyclerView.paddingRight, recyclerView.paddingBottom)
        recyclerView.clipToPadding = false
        listWrapper.init()
        listWrapper.swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        listWrapper.swipeRefreshLayout.setProgressViewOffset(false, topOffset, topOffset + activity.resources.getDimensionPixelSize(R.dimen.spacing_48))
        listWrapper.swipeRefreshLayout.setOnRefreshListener { refresh(true) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                onLanded()
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - LOAD_MORE_THRESHOLD) {
                    loadMore()
                }
            }
        })
    }

    override fun getRootView(): View = container

    override fun getFeedItems(): List<FeedItem> = adapter.getFeedItems()

    override fun hasMore(): Boolean = !boundSection.nextPageKey.isNullOrBlank()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscriptions += boundSection.updates.events()
            .observeOnMainThread()
            .subscribe({ update -> onFeedUpdate(update) }, ErrorLogger)
        showItems(boundSection.itemsList)
        if (boundSection.itemsList.isEmpty() && !boundSection.isUpdatingNow) {
            refresh(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        similarStoriesInserter.cancelSimilarInsertion(true)
        adViews.clear()
    }

    override fun refreshFeed() {
        super.refreshFeed()
        refresh(false)
    }

    /** Called by hosts (local TV) when the page comes into or goes out of view. */
    fun onVisibilityChanged(visible: Boolean, fromLifecycle: Boolean) {
        setLoadingState(visible, fromLifecycle)
    }

    override fun onSectionReady() {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        val visible = (first..last).mapNotNull { adapter.getItem(it) }
        sectionState.onFeedItemsVisible(visible, boundSection, navFrom)
        boundSection.visibleItems.clear()
        boundSection.visibleItems.addAll(visible.flattenFeedItems())
    }

    /** Refreshes the section from the network; [userInitiated] for a pull to refresh. */
    fun refresh(userInitiated: Boolean) {
        if (userInitiated) {
            val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, boundSection)
            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
            event.submit()
        }
        refreshing = FeedUpdater.refreshSection(boundSection, !userInitiated, boundSection.isRefreshable)
        adsNeedInit = adsNeedInit || refreshing
        listWrapper.swipeRefreshLayout.isRefreshing = refreshing && userInitiated
    }

    private fun loadMore() {
        if (loadingMore || refreshing || !hasMore()) return
        loadingMore = true
        FeedUpdater.loadMoreForSection(boundSection, boundSection.nglFeedConfig != null)
    }

    private fun onFeedUpdate(update: Section.FeedUpdate) {
        when (update) {
            // Idle comes when a fetch is triggered, Cached when the section's metadata came: neither ends the load
            is Section.FeedUpdate.Started, is Section.FeedUpdate.Idle -> if (!update.isLoadMore) refreshing = true
            is Section.FeedUpdate.Items -> Unit
            is Section.FeedUpdate.Cached -> showItems(boundSection.itemsList)
            is Section.FeedUpdate.Failed, is Section.FeedUpdate.Empty -> {
                // also when the load began before this page listened (the section was already updating)
                if (update.isLoadMore) loadingMore = false else refreshing = false
                listWrapper.swipeRefreshLayout.isRefreshing = false
                showItems(boundSection.itemsList)
            }
            is Section.FeedUpdate.Message2 -> update.message?.let {
                Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Rebuilds the list from [items], keeping the ads already placed. */
    private fun showItems(items: List<FeedItem>) {
        val listItems = buildListItems(items)
        placedAds.forEach { (position, adHolder) ->
            if (position <= listItems.size) {
                adItemFor(adHolder)?.let { listItems.add(position, it) }
            }
        }
        adapter.setItems(listItems)
        container.showEmptyState(listItems.isEmpty() && !refreshing && !boundSection.isUpdatingNow)
        if (adsNeedInit && !refreshing && items.isNotEmpty()) {
            adsNeedInit = false
            landedPosition = RecyclerView.NO_POSITION
            adManager.reset(null)
        }
    }

    /** Tells the ad manager of the list position the user has reached, as the pager does of each page landed on. */
    private fun onLanded() {
        val position = layoutManager.findFirstVisibleItemPosition()
        if (position == RecyclerView.NO_POSITION || position == landedPosition || adsNeedInit) return
        landedPosition = position
        adManager.sendLanding(position, placedAds[position]?.ad, activity, null) { ad -> sectionState.addAd(ad) }
    }

    private fun buildListItems(items: List<FeedItem>): MutableList<ListItem> {
        val width = recyclerView.width.takeIf { it > 0 } ?: AgentInfoHolder.getScreenWidth()
        val height = recyclerView.height.takeIf { it > 0 } ?: AgentInfoHolder.getScreenHeight()
        val result = ArrayList<ListItem>()
        if (!subsections.isNullOrEmpty() && parentSection != null && !isInHomeCarousel) {
            result += FeedHeaderTopicItem(parentSection, subsections)
        } else if (boundSection.isCommunityFeed) {
            result += FeedHeaderCommunityItem()
        }
        val numbered = boundSection.meta.numbered
        var number = 1
        for (feedItem in items) {
            if (feedItem.isSidebar) continue
            val validItem = feedItem.toValidItem() ?: continue
            val size = validItem.size ?: FeedItem2.ItemSize.Undefined
            if (validItem is GroupItem<*> && validItem.hasItems &&
                validItem.groupType != "recommendedTopics" && validItem.groupType != "recommendedMagazines"
            ) {
                @Suppress("UNCHECKED_CAST")
                addGroup(result, validItem as GroupItem<FeedItem>, width, height)
                continue
            }
            val listItem = if (boundSection.isMutedItem(feedItem)) {
                val original = PackageItemFactory.createPackageItem(
                    size, validItem, boundSection, parentSection, boundSection.nglFeedConfig, width, height, null, null, false
                ) as? GroupablePackageItem<*> ?: continue
                @Suppress("UNCHECKED_CAST")
                HiddenPackageItem(original as GroupablePackageItem<FeedItem2<FeedItem>>, R.string.hidden_item_text_hidden)
            } else {
                PackageItemFactory.createPackageItem(
                    size, validItem, boundSection, parentSection, boundSection.nglFeedConfig, width, height, null,
                    if (numbered) number else null, isInHomeCarousel
                ) ?: continue
            }
            if (listItem is GroupablePackageItem<*>) number++
            addWithDivider(result, listItem)
        }
        if (result.isNotEmpty() && !hasMore()) {
            result += FeedActionsItem(boundSection.isBundleFeed)
        }
        return result
    }

    /** Adds [listItem], with a divider before it when both it and the item above allow one. */
    private fun addWithDivider(result: MutableList<ListItem>, listItem: ListItem) {
        val previous = result.lastOrNull()
        if (previous != null && previous.allowShowBottomDivider && listItem.allowShowTopDivider) {
            result += DividerItem()
        }
        result += listItem
    }

    /**
     * A group (franchise) of items: its header, then its items as a carousel, a single gateway
     * card or one card each, then a "see more" link when the group has its own section.
     */
    private fun addGroup(result: MutableList<ListItem>, group: GroupItem<FeedItem>, width: Int, height: Int) {
        addWithDivider(result, FranchiseHeaderItem(group))
        when {
            group.preferredLayoutStyle == FeedItemRenderHints.PREFERRED_LAYOUT_STYLE_CAROUSEL ->
                result += FranchiseCarouselItem(group, group.items)
            group.items.size == 1 && group.items[0] is SectionItem<*> ->
                result += FranchiseSingleItem(group, group.items[0])
            else -> group.items.forEachIndexed { index, item ->
                PackageItemFactory.createPackageItem(
                    item.size ?: FeedItem2.ItemSize.Undefined, item, boundSection, parentSection,
                    boundSection.nglFeedConfig, width, height, group,
                    if (group.numbered) index + 1 else null, false
                )?.let { result += it }
            }
        }
        if (group.sectionLink != null) {
            result += SeeMoreItem(group)
        }
    }

    private fun adItemFor(slot: FeedAdManager.AdSlot): ListItem? {
        val item = slot.ad.item ?: return NoAdItem(slot)
        return when {
            item.isMraidAd || item.isMraidAdx || item.isMraidFullBleed -> MraidAdCard(slot)
            item.isVideoAd -> AdVastItem(slot)
            item.isSponsoredStoryboard -> AdStoryboardCard(slot)
            item.dfpUnifiedNativeAd != null -> NativeDfpAdCard(slot)
            else -> AdPackageItem2(slot)
        }
    }

    /** URLs of the items around the end of the list, for ad targeting. */
    fun getNeighboringUrls(): List<String> =
        adapter.getFeedItems().takeLast(NEIGHBORING_ITEM_COUNT).mapNotNull { it.sourceURL }

    /** Brand-safety keys of the items on screen and just below, where the next ad goes. */
    fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys? {
        val first = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val last = layoutManager.findLastVisibleItemPosition() + AD_DISTANCE
        val tags = LinkedHashSet<String?>()
        val keywords = LinkedHashSet<String?>()
        val adjacentTopics = LinkedHashSet<String?>()
        val urls = LinkedHashSet<String?>()
        val firstContentUrl = Ref.ObjectRef<String?>()
        val firstUrlClean = Ref.ObjectRef<Boolean?>()
        for (index in first..minOf(last, adapter.itemCount - 1)) {
            adapter.getItem(index)?.forEachValidItem(0,
                BrandSafetyTagLogger(tags, keywords, adjacentTopics, firstContentUrl, firstUrlClean, urls, index))
        }
        if (urls.isEmpty() && tags.isEmpty()) return null
        return BrandSafetyTargetingKeys(
            tags.filterNotNull().toSet(),
            keywords.filterNotNull().toSet(),
            adjacentTopics.filterNotNull().toSet(),
            urls.filterNotNull().toSet(),
            firstContentUrl.element,
            firstUrlClean.element,
        )
    }

    /** Puts [adSlot] into the list below the items seen so far, so the ad scrolls into view. */
    fun tryToPlaceAd(adSlot: FeedAdManager.AdSlot) {
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val position = lastVisible + AD_DISTANCE
        if (lastVisible == RecyclerView.NO_POSITION || position > adapter.itemCount) return
        val adItem = adItemFor(adSlot) ?: return
        placedAds[position] = adSlot
        adapter.insertItem(position, adItem)
        sectionState.addAd(adSlot.ad)
    }

    fun getPlacedAds(): TreeMap<Int, FeedAdManager.AdSlot> = placedAds

    /** Inserts a story similar to the one just opened right below it. */
    fun tryInsertSimilarArticle(similarArticle: FeedItem) {
        val validItem = similarArticle.toValidItem() ?: return
        val width = recyclerView.width.takeIf { it > 0 } ?: AgentInfoHolder.getScreenWidth()
        val height = recyclerView.height.takeIf { it > 0 } ?: AgentInfoHolder.getScreenHeight()
        val listItem = PackageItemFactory.createPackageItem(
            validItem.size ?: FeedItem2.ItemSize.Undefined, validItem, boundSection, parentSection,
            boundSection.nglFeedConfig, width, height, null, null, false
        ) ?: return
        val position = layoutManager.findLastCompletelyVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }
            ?: layoutManager.findLastVisibleItemPosition()
        adapter.insertItem(position + 1, listItem)
    }

    /** The user muted or unmuted a source: rebuild the list so its items show as hidden or come back. */
    fun notifyMutedSourcesChanged() {
        showItems(boundSection.itemsList)
    }

    private inner class AdListener : AdListener2 {
        override fun onAdShown(ad: Ad, view: View) {
            adViews[ad] = view
        }

        override fun onAdImpression(ad: Ad) {
            FeedAdManager.logImpression(ad.impressionValue, FeedAdManager.AdEvent2.IMPRESSION, ad.impression_tracking_urls, ad, adViews[ad])
        }

        override fun onAdSessionEnded(ad: Ad) {
            adViews.remove(ad)
        }

        override fun onAdClicked(ad: Ad, view: View) {
            val item = ad.item?.refersTo ?: ad.item
            FeedAdManager.openAdLink(activity, boundSection, ad, item?.sourceURL)
            FeedAdManager.logAdClick(ad.click_tracking_urls, ad)
        }
    }

    companion object {
        /** Loading the next page starts when the last visible item is this close to the end. */
        private const val LOAD_MORE_THRESHOLD = 5
        private const val NEIGHBORING_ITEM_COUNT = 5
        /** An ad goes this many rows below the last visible one. */
        private const val AD_DISTANCE = 2
    }
}
