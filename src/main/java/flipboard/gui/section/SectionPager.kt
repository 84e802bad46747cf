/*
 * Turns a section's feed items into a list of pages (Group objects) and keeps that list current as
 * feed events arrive, as the view size changes and as the user flips. Items flow from the
 * section's event stream through handleSectionEvents and addItem into ungroupedItems, and paginate
 * lays them out into pages assigned to groups, whose setter refreshes groupedItems, clamps
 * currentPageIndex, posts notifyChanged on the UI thread and may start ad fetching. Ads come back
 * through adManager into onAdReceived: native ads wait in pendingAd until placePendingAd finds a
 * slot, while full-page ads are placed by placeFullPageAd. Most mutators lock the instance, so
 * background event handling and UI callbacks run one at a time. restoreState must run first to set
 * up pages and subscriptions, and nothing is laid out until onSizeChanged supplies a positive
 * size; destroy disposes the subscriptions and releases web-view ad holders.
 */
package flipboard.gui.section

import ads.AdConfig
import ads.isBrandSafetyApplicable
import ads.destroyAd
import android.graphics.Point
import android.os.Bundle
import androidx.collection.ArrayMap
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.ads2.CrashlyticsLogger
import helpers.AppRating as RateMeHelper
import common.excludingItemsIn
import consent2.PrivacySettings
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipHelper
import flipboard.core.R
import flipboard.gui.section.item.MraidItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedAdManager
import flipboard.service.FeedItemValidator
import flipboard.service.FranchiseInfo
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.ItemPrefetcher
import flipboard.service.Section
import flipboard.service.SectionPromptHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafetyChecker
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import items.GroupLayoutType
import json.JsonHelper
import kotlinx.coroutines.launch
import observers.SimpleObserver
import rx.bindTo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import app.util.observeOnMainThread
import app.util.subscribeOnMainThread
import app.util2.AndroidUtils
import app.usage.UsageEventFactory
import kotlin.reflect.KProperty

/** Log of the pagination of sections. */
private val paginatorLog: FlipLog = FlipLog.getOrCreate("paginator")

/**
 * Owns pagination for a section, splitting its items into pages.
 */

class SectionPager(
        val section: Section,
        val notifyChanged: (List<Group>) -> Unit,
        private val suppressCover: Boolean,
        val activity: FlipboardActivity,
        val inHomeCarousel: Boolean,
        val usageTracker: SectionTracker,
        val originalNavFrom: String,
        private val openSocialCard: Boolean) {

    /**
     * Native ad slot waiting for a page to go into; set by onAdReceived or the MRAID load
     * callback, and cleared when placed, when dropped by the brand-safety rule, or when
     * maybeFetchAd resets the ad cycle.
     */
    private var pendingAd: FeedAdManager.AdSlot? = null
    /**
     * Page the user is on, updated by onPageChanged; the groups setter clamps it into
     * 0..groups.size-1, or 0 when there are no pages.
     */
    private var currentPageIndex: Int = 0
    /**
     * Subscription to the section's feed events created in restoreState and disposed in destroy.
     */
    private var pageSubscription: Disposable? = null
    /**
     * Holds the consent subscription; destroy sets it to null, so later safe-call adds are
     * skipped.
     */
    private var subscriptions: MutableList<Disposable>? = ArrayList()
    private var adSubscription: Disposable? = null
    /**
     * Makes sure a preselected first item is opened only once per pager, even if FetchEnded
     * arrives again.
     */
    private var preselectedItemOpened: Boolean = false
    /**
     * Keeps the end_of_feed usage event to a single submission.
     */
    private var endOfFeedReported = false
    /**
     * True from a fresh fetch on a feed that already shows pages until paginate produces new
     * pages; while true, paginate starts from an empty list so the old pages stay visible, and
     * duplicate checks against groupedItems are skipped because those pages are about to be
     * replaced.
     */
    private var awaitingInitialLoad: Boolean = false
    /**
     * Page size in pixels from onSizeChanged; paginate lays out nothing while either is zero, and
     * adManager reads both through its size lambda.
     */
    private var width: Int = 0
    private var height: Int = 0
    /**
     * Single shared instances, so the loading and end pages can be found and removed by equality
     * and are never added twice.
     */
    private val loadingPage: Group = PageGroupFactory.createLoadingGroup()
    private val endPage: Group = PageGroupFactory.createNoContentGroup()
    /**
     * Given addItem as its callback, so items it inserts go through the same validation and
     * pagination; reset on every fresh fetch.
     */
    val itemFetcher: SimilarStoriesInserter = SimilarStoriesInserter(section, CreatePageAfterGroupRef(this))
    /**
     * Setting either delegated flag to true calls maybeFetchAd, which needs entered to be true and
     * adsNeedInit to be true before it starts an ad cycle.
     */
    var entered by BooleanDelegate(false)
    private var adsNeedInit by BooleanDelegate(true)

    // Sanity check: FeedItems that are already grouped are not included again as ungrouped items.
    private var ungroupedItems: List<FeedItem> = listOf()
        /**
         * Locked setter: drops repeats, reports how many there were, then, unless
         * awaitingInitialLoad, drops items already on a page. Example: [A, B, A, C] with B already
         * grouped gives distinct [A, B, C], one duplicate reported, B logged and reported, and the
         * field becomes [A, C].
         */
        @Synchronized set(value) {
            val distinctItems = value.distinct()
            val dupeCount = value.size - distinctItems.size
            if (dupeCount > 0) {
                CrashlyticsLogger.logException(IllegalStateException("Duplicate ungrouped items in paginator"),
                        "There were $dupeCount duplicate items. Section is ${section.remoteId}")
            }

            // While awaiting the initial load only repeats are removed, since matching against
            // pages that are about to be replaced would throw away fresh items.
            if (!awaitingInitialLoad) {
                // Partitions by a Boolean key; the true bucket holds items without a flintAd that
                // are already on a page, so ad-carrying items are always kept.
                val itemsByAlreadyGrouped = distinctItems.groupByTo(ArrayMap<Boolean, MutableList<FeedItem>>()) {
                    it.flintAd == null && groupedItems.contains(it)
                }
                val itemsNotAlreadyGrouped = itemsByAlreadyGrouped[false] ?: listOf()
                val groupedItemsMatchingUngroupedItems = itemsByAlreadyGrouped[true] ?: listOf()
                if (groupedItemsMatchingUngroupedItems.isNotEmpty()) {
                    for (item in groupedItemsMatchingUngroupedItems) {
                        // Each dropped item is logged as JSON to Crashlytics before the single
                        // non-fatal report, so the report carries the item details.
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${JsonHelper.toJson(item)}")
                        val matchingFlintAd = item.flintAd
                        if (matchingFlintAd != null) {
                            crashlytics.log("Ad for dupe: $matchingFlintAd")
                        }
                    }

                    CrashlyticsLogger.logException(IllegalStateException("Ungrouped items in paginator that were already grouped"),
                            "There were ${groupedItemsMatchingUngroupedItems.size} duplicate items. Section is ${section.remoteId}")
                }
                field = itemsNotAlreadyGrouped
            } else {
                field = distinctItems
            }
        }

    /**
     * Every item on the current pages, rebuilt by the groups setter; used to filter ungroupedItems
     * and to skip ItemAdded events whose source URL is already shown.
     */
    private var groupedItems: Set<FeedItem> = setOf()

    var groups: List<Group> = listOf()
        /**
         * Order matters: groupedItems is rebuilt before the field changes, the index is clamped
         * (current 7 with 5 new pages gives 4), then the UI is notified. The posted block reads
         * groups when it runs, so it shows the latest list even if groups changed again in
         * between.
         */
        @Synchronized set(value) {
            groupedItems = value.flatMap { it.items }.toSet()
            field = value
            currentPageIndex = currentPageIndex.coerceAtMost(value.size - 1).coerceAtLeast(0)
            FlipboardManager.instance.runOnUiThread {
                notifyChanged(groups)
            }
            // Any page change can start the first ad cycle once regular pages exist, since
            // maybeFetchAd checks hasRegularGroups.
            maybeFetchAd()
        }

    /**
     * The size lambda reads width and height each time it is called, so ads are sized to the
     * latest page size; each received slot is handed to onAdReceived.
     */
    val adManager: FeedAdManager = FeedAdManager.createForSection(section.remoteId, { Point(width, height) }) { adSlot ->
        onAdReceived(adSlot!!)
    }

    @Synchronized
    private fun addItem(item: FeedItem) {
        if (FeedItemValidator.isValid(item) && (!suppressCover || !item.isSelreDex)) {
            ungroupedItems = ungroupedItems + item
            placePendingAd()
            paginate()
            placeFullPageAd()
        }
    }

    /**
     * Passes ungroupedItems through excludingItemsIn against the current groups; paginate loops
     * until this is empty and takes its first element as the next item to place.
     */
    private fun getUnplacedItems(): List<FeedItem> {
        return ungroupedItems.asSequence().excludingItemsIn(groups).toList()
    }

    /**
     * Only the first page counts as the home-carousel cover.
     */
    private fun hasHomeCarouselCoverPage(pages: List<Group>): Boolean {
        return pages.firstOrNull()?.pageType == Group.PageType.FAVORITE_COVER
    }

    /**
     * How far ahead ad placement reaches: for example an insertion range of 3 and a lookahead of 2
     * give 6. paginate uses it, floored at 3, as its page look-ahead, and fetchMoreIfNeeded floors
     * it at 5.
     */
    private val adPageOffset get() = AdConfig.adInsertionRange + AdConfig.adLookahead + 1

    @Synchronized
    private fun onAdReceived(adSlot: FeedAdManager.AdSlot) {
        paginatorLog.d("Got ad: $adSlot.ad")
        FlipboardManager.instance.runOnUiThread {
            synchronized(this@SectionPager) {
                if (!adSlot.ad.isNative) {
                    paginatorLog.d("It's full page!")
                    FeedAdManager.log.i("full page ad received with offset " + adSlot.ad.min_pages_before_shown)
                    placeFullPageAd()
                } else {
                    paginatorLog.d("It's native!")
                    val itemIsHidden = FlipboardManager.instance.userSession.isItemHidden(adSlot.ad.item, false)
                    if (!itemIsHidden) {
                        if (pendingAd != null) {
                            CrashlyticsLogger.logException(IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                    "Existing ad is:\n ${JsonHelper.toJson(pendingAd)}\n\nNew ad is:\n${JsonHelper.toJson(adSlot.ad)}\n\nSame: ${pendingAd === adSlot}")
                        }
                        // The MRAID view is created, bound and kept on the slot, but pendingAd is
                        // set only when the view reports it has loaded, so an MRAID ad that never
                        // loads is never placed.
                        if (adSlot.ad.item?.isMraidAd == true) {
                            val adView = MraidItemView(activity)
                            adView.onMraidViewLoaded = {
                                pendingAd = adSlot
                                placePendingAd()
                            }
                            adView.bind(null, section, adSlot.ad.item)
                            adSlot.adView = adView
                        } else {
                            pendingAd = adSlot
                            placePendingAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * Side-effect operator over feed events. fetchStarted is local to each call, so every stream
     * built by this keeps its own flag; ItemAdded events are ignored until that stream has seen
     * FetchStarted.
     */
    private fun Observable<Section.FeedUpdate>.handleSectionEvents(): Observable<Section.FeedUpdate> {
        var fetchStarted = false
        return doOnNext { event ->
            paginatorLog.d("Got event of type ${event.javaClass.simpleName} for ${section.title}")
            when (event) {
                is Section.FeedUpdate.Cached -> addLoadingPage()
                is Section.FeedUpdate.Started -> {
                    fetchStarted = true
                    // A fresh fetch removes the end page, keeps old pages visible by setting
                    // awaitingInitialLoad when there are regular or cover pages, clears pending
                    // items and the fetcher, and shows the loading page; setting adsNeedInit
                    // re-arms the ad cycle and calls maybeFetchAd.
                    if (!event.isLoadMore) {
                        synchronized(this@SectionPager) {
                            groups = groups - endPage
                            awaitingInitialLoad = hasRegularGroups() || hasCoverPage()
                            itemFetcher.cancelSimilarInsertion(true)
                            itemFetcher.clearInsertedItems()
                            ungroupedItems = listOf()
                            addLoadingPage()
                            adsNeedInit = true
                        }
                    } else {
                        addLoadingPage()
                    }
                }
                is Section.FeedUpdate.Idle -> Unit
                is Section.FeedUpdate.Items -> {
                    // Matches by source URL rather than item equality; skipped while awaiting the
                    // initial load because the old pages will be replaced.
                    val alreadyGrouped = !awaitingInitialLoad && groupedItems.any { it.hasSameSourceUrl(event.item) }
                    if (fetchStarted && !section.isItemExcluded(event.item) && !alreadyGrouped) {
                        addItem(event.item)
                    }
                }
                is Section.FeedUpdate.Failed -> awaitingInitialLoad = false
                is Section.FeedUpdate.Empty -> {
                    // FetchEnded without a FetchStarted on this stream means the items were never
                    // fed in one by one, so the whole section list is paginated here; a
                    // non-load-more fetch also resets the pages to just the loading page.
                    if (!fetchStarted) {
                        if (!event.isLoadMore) {
                            groups = listOf(loadingPage)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        paginatorLog.d("Paginating at the end, because we missed the fetch_started")
                        paginate()
                    }
                    // Puts the carousel cover in place of page 0 after loading. Creation is forced
                    // when there are items, so even one item gets a cover; with no items,
                    // createFavoriteCover returns null and the pages are left unchanged.
                    if (inHomeCarousel && !hasCoverPage() && !awaitingInitialLoad) {
                        updateFavoriteCover(ungroupedItems.isNotEmpty())
                    }
                    // Single-author sections never fetch more through fetchMoreIfNeeded, so the
                    // loading page is removed once paginated; the 1 only feeds paginate's
                    // lazy-load stop condition.
                    if (section.isSingleAuthor) {
                        paginate(1)
                        synchronized(this@SectionPager) {
                            if (groups.contains(loadingPage)) {
                                groups = groups - loadingPage
                            }
                        }
                    } else {
                        fetchMoreIfNeeded(currentPageIndex)
                    }
                    FranchiseInfo.prefetchAround(currentPageIndex, groups)
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // Opens the preselected first item once, on the main thread, with no
                    // transition animation; the activity finishes when that item is the only one
                    // in a single-author section.
                    if (firstItem != null && validItem != null && firstItem.preselected && !preselectedItemOpened) {
                        val preselectedSection = section
                        preselectedItemOpened = true
                        FlipboardManager.instance.postFunction {
                            SectionItemLauncher.openItem(validItem, preselectedSection, activity = activity, wasPreselected = true,
                                    viewToAnimateFrom = null, navFrom = originalNavFrom, openSocialCard = openSocialCard)
                            activity.overridePendingTransition(0, 0)
                            if (preselectedSection.items.size == 1 && preselectedSection.isSingleAuthor) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.FeedUpdate.Message2 -> FlipboardManager.instance.postFunction {
                    SectionPromptHelper.show(activity, section.contentService, section.remoteId, event.message, inHomeCarousel)
                }
            }
        }
    }

    /**
     * Default threshold is 5 on tablets and 3 on phones; it is used only in the lazy-load stop
     * condition. Pages are built into a local list and committed at the end, so the groups setter
     * and notifyChanged run at most once per call. Sections that paginate one by one use 1.
     */
    @Synchronized
    private fun paginate(numItemsPlacedBeforeAd: Int = if (section.paginatesOneByOne) 1 else if (FlipboardManager.instance.isTablet) 5 else 3) {
        // numbered sections aren't paginated until enough items are loaded
        if (!section.isSingleAuthor && section.meta.numbered && ungroupedItems.size < PageGroupFactory.getNumberedTemplateValue().numberOfItems) return

        // When awaiting the initial load the new pages are built from nothing while the old ones
        // stay on screen.
        var currentGroups = if (awaitingInitialLoad) {
            listOf()
        } else {
            groups
        }

        // Stops when nothing is left to place; or, for lazy-loaded sections, when regular pages
        // exist and either fewer items than the threshold are waiting or the section is not
        // entered; or when more than maxPagesAhead pages lie past the current one. Example: with
        // maxPagesAhead 3, 10 pages and index 6 give 4 > 3, so it stops. hasRegularGroups reads
        // the committed groups, not currentGroups.
        fun isPaginationDone(): Boolean {
            val maxPagesAhead = adPageOffset.coerceAtLeast(3)
            return getUnplacedItems().isEmpty() || (section.isLazyLoaded
                    && hasRegularGroups()
                    && (ungroupedItems.size < numItemsPlacedBeforeAd
                    || !entered))
                    || (section.isLazyLoaded
                    && (currentGroups.size - currentPageIndex) > maxPagesAhead)
        }

        // In the home carousel a call only builds the missing cover page and places no regular
        // pages; without force, the cover needs three eligible items or a disco mod pair.
        if (inHomeCarousel && !hasHomeCarouselCoverPage(currentGroups)) {
            if (width > 0 && height > 0) {
                createFavoriteCover(false)?.let {
                    currentGroups = currentGroups.toMutableList().apply { add(0, it) }
                }
            }
        } else {
            // The size is checked again each pass; every pass lays out at least one page from the
            // head of the unplaced items.
            while (!isPaginationDone() && width > 0 && height > 0) {
                val item = getUnplacedItems().first()
                val flintAd = item.flintAd
                val companionAds = flintAd?.companion_ads?.firstOrNull()

                // A companion ad shown outside the carousel becomes its own ad page: index -2 puts
                // it before the item's page, and any other index puts it after. A DFP companion ad
                // replaces that later page.
                var adGroup: Group? = if (flintAd != null && companionAds?.companion_ad != null && companionAds.isOutsideCarousel()) {
                    val bestAsset = flintAd.getBestAssetToDisplay(width, height, false)
                    val companionGroup = PageGroupFactory.createAdGroup(section, FeedAdManager.AdSlot(companionAds.companion_ad, bestAsset))
                    if (companionAds.index == -2) {
                        currentGroups = currentGroups + companionGroup
                        null
                    } else {
                        companionGroup
                    }
                } else {
                    null
                }

                val dfpCompanionAd = flintAd?.dfp_companion_ad
                if (dfpCompanionAd != null) {
                    adGroup = PageGroupFactory.createAdItemGroup(section, dfpCompanionAd.ad.item)
                }

                when {
                    // Plain franchise groups are split into several pages with the existing
                    // regular pages passed in for layout context; storyboards, disco mods and
                    // custom layouts take one full page. Either way the loading page is removed
                    // and the head item is dropped from ungroupedItems.
                    item.isGroup -> {
                        currentGroups = if (!item.isStoryBoard && !item.isDiscoMod && !GroupLayoutType.isCustomLayout(item.groupType)) {
                            val regularPages = currentGroups.filter { it.pageType == Group.PageType.REGULAR }
                            val franchisePages = PageGroupFactory.splitFranchise(section, item, regularPages, width, height)
                            (currentGroups + franchisePages) - loadingPage
                        } else {
                            val groupPage = Group(section, PageGroupFactory.templateDefault, item, Group.PageType.REGULAR)
                            (currentGroups + groupPage) - loadingPage
                        }
                        ungroupedItems = ungroupedItems.drop(1)
                    }
                    else -> {
                        val regularGroups = currentGroups.filter { it != loadingPage && it != endPage }
                        // The first regular page of a profile or topic section is made shorter by
                        // the estimated header height, so the header fits above it; for example a
                        // height of 1800 and a header of 400 leave 1400.
                        val isProfileHeaderGroup = section.isProfile && regularGroups.isEmpty()
                        val isTopicFeedGroup = section.isTopic && regularGroups.isEmpty()
                        val pageHeight = when {
                            isProfileHeaderGroup -> {
                                height - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                            }
                            isTopicFeedGroup -> {
                                height - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                            }
                            else -> {
                                height
                            }
                        }
                        val regularPages = currentGroups.filter { it.pageType == Group.PageType.REGULAR }
                        // layoutPage picks as many unplaced items as fit on one page and reports
                        // which ones it placed; only those leave ungroupedItems.
                        val (newGroup, placedItems) = PageGroupFactory.layoutPage(section, getUnplacedItems(), regularPages, ArrayList(), width, pageHeight, false)
                        if (newGroup != null) {
                            currentGroups = (currentGroups + newGroup) - loadingPage
                        }
                        ungroupedItems = ungroupedItems - placedItems
                    }
                }
                // A companion ad page collected above goes directly after the content page built
                // in this pass.
                if (adGroup != null) {
                    currentGroups = currentGroups + adGroup
                }
            }
        }

        // once everything is paged, the end page goes last
        if (section.isSingleAuthor && (section.isEndOfFeed || section.items.none { !it.isSelreDex }) || endPage in currentGroups) {
            // Moves or adds the end page to the very end. When a section cover exists outside the
            // carousel, the end page waits until a regular page exists, so the cover is not
            // followed directly by the end page.
            if (currentGroups.lastOrNull() != endPage) {
                val hasSelreDex = !inHomeCarousel && section.items.any { it.isSelreDex }
                val hasRegularPage = hasSelreDex && currentGroups.any { it.pageType == Group.PageType.REGULAR }
                if (!hasSelreDex || hasRegularPage) {
                    currentGroups = (currentGroups - endPage) + endPage
                }
            }
        }

        // When awaiting the initial load, pages are committed only once some exist, so the old
        // pages are not replaced by an empty list. Otherwise the assignment happens only when the
        // list instance changed, which skips notifyChanged and maybeFetchAd when nothing was
        // added.
        if (awaitingInitialLoad) {
            if (currentGroups.isNotEmpty()) {
                groups = currentGroups
                awaitingInitialLoad = false
            }
        } else {
            if (groups !== currentGroups) {
                groups = currentGroups
            }
        }

    }

    @Synchronized
    private fun addGroupForAd(adSlot: FeedAdManager.AdSlot) {
        paginatorLog.d("Adding the group on ${adSlot.ad.page}, current page is $currentPageIndex")
        val group = PageGroupFactory.createAdGroup(section, adSlot)
        val updatedGroups = groups.toMutableList()
        updatedGroups.add(adSlot.ad.page, group)
        groups = updatedGroups
    }

    @Synchronized
    fun insertUngroupedItem(insertedItem: FeedItem) {
        var spotToInsert = currentPageIndex + 1
        while (spotToInsert < groups.size && (groups[spotToInsert].pageType == Group.PageType.AD || groups[spotToInsert].items.firstOrNull()?.flintAd != null)) {
            spotToInsert++
        }

        val templatedGroup = Group(section, PageGroupFactory.templateDefault, insertedItem, Group.PageType.REGULAR)

        val updatedGroups = groups.toMutableList().apply {
            add(spotToInsert, templatedGroup)
        }

        groups = updatedGroups
    }

    /**
     * Appends the loading page unless it is already present, and returns whether it was added.
     */
    @Synchronized
    fun addLoadingPage(): Boolean {
        if (!groups.contains(loadingPage)) {
            groups = groups + loadingPage
            return true
        }
        return false
    }

    fun hasCoverPage(): Boolean = hasHomeCarouselCoverPage(groups)

    fun hasRegularGroups(): Boolean = groups.any { it.pageType == Group.PageType.REGULAR }

    /** true if a page follows the current one */
    fun hasNextPage(): Boolean = currentPageIndex < groups.size - 1

    /**
     * Looks for the ad on the landed page: the page's ad slot first, then the first item carrying
     * a flintAd, then the franchise item's flintAd. adManager calls back for an ad it counts as
     * placed, and the callback records drift from the intended spacing.
     */
    fun onPageLanded(page: Int) {
        paginatorLog.d("Landed on page $page")
        groups.getOrNull(page)?.let { group ->
            val adModel: Ad? = group.ad?.ad ?: group.items.find {
                it.flintAd != null
            }?.flintAd ?: group.franchiseMeta?.item?.flintAd
            paginatorLog.d("Ad here: ${adModel?.ad_id}")
            adManager.sendLanding(page, adModel, activity, groups) { landedAd ->
                val ad = landedAd!!
                usageTracker.addAd(ad)
                // Full-page ads use their inserted page; native ads use the landed page. Example:
                // lastAdIndex 3 and placement 9 give 5 content pages in between, and
                // min_items_before_shown 4 gives a drift of 1.
                val placementIndex = if (!ad.isNative) ad.page else page
                val contentPagesSinceLastAd = placementIndex - adManager.lastAdIndex - 1
                val adDrift = contentPagesSinceLastAd - ad.min_items_before_shown
                UsageEventFactory.logAdPlacement(section, placementIndex, ad.position - 1, adDrift, ad)
                ad.placementIndex = placementIndex
                ad.adDrift = adDrift
                ad.sectionId = section.remoteId
                FeedAdManager.log.d("Ad placement usage event: Ad ${ad.position - 1} (${ad.ad_type} - ${ad.item?.type}) at index $placementIndex" +
                        ", contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $adDrift")
            }
        }
        // Landing is a chance to place a waiting full-page ad and lay out more pages.
        placeFullPageAd()
        paginate()
        val isLastPage = page == groups.size - 1
        // Sent once, on the last page with nothing left to place, and never for lazy-loaded
        // sections. Boards with a root topic report that topic as the section id, and number_items
        // counts the user's non-contributor sections.
        if (!endOfFeedReported && isLastPage && ungroupedItems.isEmpty() && !section.isLazyLoaded) {
            val event = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.isReloadable) "tap_to_reload" else "never_load_more")
            event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.userSession.sections.count { !it.isContributorSection })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedReported = true
        }
    }

    @Synchronized
    fun restoreState(state: Bundle?) {
        val bundledGroups =
        if (state != null) {
            BundleCompat.getParcelableArrayList(state, "grouped_items", Group::class.java)?.let { parcelledGroups ->
                section.reset()
                parcelledGroups.filter { group -> group.items.size == group.template.numberOfItems }
            }
        } else {
            null
        }

        if (bundledGroups != null) {
            groups = bundledGroups
            val ungroupedItemIds = state?.getStringArrayList("ungrouped_item_ids")
            if (ungroupedItemIds != null) {
                ungroupedItems = ungroupedItemIds.mapNotNull {
                    section.findItemById(it)
                }
            }
        } else {
            groups = listOf(loadingPage)
        }

        // Re-arms the ad cycle; the delegate also tries maybeFetchAd at once.
        adsNeedInit = true

        var itemsUpdateObservable = section.eventBus.events()
        val isFreshStart = state == null && !section.isLoading
        val isOffline = !FlipboardManager.instance.networkManager.isConnected
        // On a fresh offline start, or for board feeds, cached updates are replayed through
        // handleSectionEvents first, and live events are subscribed only after that replay
        // completes. Otherwise a fresh start with no saved state triggers a refresh.
        if (isFreshStart && isOffline || section.isBoardFeed()) {
            paginatorLog.d("Trying to use cached items")
            itemsUpdateObservable = itemsUpdateObservable.delaySubscription(
                    section.cachedUpdates().handleSectionEvents().ignoreElements().toObservable<Any>())
        } else {
            if (state == null) {
                FeedUpdater.refreshSection(section, inHomeCarousel, false)
            }
            paginatorLog.d("Not using cached items")
        }
        // The live stream gets its own handleSectionEvents call, so its fetchStarted flag starts
        // at false, independent of the cached replay.
        pageSubscription = itemsUpdateObservable.handleSectionEvents().bindTo(activity).subscribe()
        // When consent becomes ready and adManager had deferred a fetch, the fetch is retried on
        // the main thread and the deferred flag is cleared.
        subscriptions?.add(PrivacySettings.consentStatusState.events()
                .bindTo(activity)
                .observeOnMainThread()
                .doOnNext {
                    val pendingConsent = adManager.pendingConsent
                    if (pendingConsent) {
                        FeedAdManager.log.d("[${section.title}] consent ready is called, fetch an Ad")
                        maybeFetchAd()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { it.printStackTrace() }
                .subscribe())
    }

    /**
     * Cancels ad work, releases the holder of every web-view ad item still on a page, and disposes
     * all subscriptions; the nulled references stop later disposal from running twice.
     */
    fun destroy() {
        paginatorLog.d("Destroying paginator $this")
        adManager.cancel()

        for (group in groups) {
            for (item in group.items.filter { it.isAdWithWebView }) {
                item.adHolder?.destroyAd()
            }
        }

        pageSubscription?.dispose()
        pageSubscription = null
        subscriptions?.forEach { it.dispose() }
        subscriptions = null
        adSubscription?.dispose()
        adSubscription = null
    }

    @Synchronized
    fun removeFinishedAd(adPageToRemove: Group) {
        // Example: with current page 5 and lastAdIndex 3, pages 0, 1, 2 and 4 can be removed, but
        // page 3 and pages from 5 onward cannot.
        val groupIndex = groups.indexOf(adPageToRemove)
        // Only ad pages before the currently visible page are removed, except the last ad page shown.
        if (groupIndex < 0 || groupIndex > currentPageIndex - 1 || groupIndex == adManager.lastAdIndex) {
            return
        }

        // maybe already removed, or isn't a page with an ad
        if (adPageToRemove.items.none { it.isAdWithWebView }) return

        // Non-ad items on the page are kept; their group is recreated so the change gets picked up.
        FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${adPageToRemove.items.size} items")

        // A page with several items is rebuilt from its non-ad items using a template with that
        // many slots, swapped in by identity; if no template fits, or the page held only the ad,
        // the whole page is removed. Holders are released after the pages are updated.
        if (adPageToRemove.items.size != 1) {
            val nonAdItems = adPageToRemove.items.filterNot { it.isAdWithWebView }
            val matchingTemplate = FlipboardManager.instance.sectionPageTemplates.find { it.numberOfItems == nonAdItems.size }
            if (matchingTemplate == null) {
                CrashlyticsLogger.logException(IllegalStateException("Couldn't find template for group with ${nonAdItems.size} items"))
                groups -= adPageToRemove
            } else {
                val toMap = groups.map {
                    if (it === adPageToRemove) {
                        Group(section, matchingTemplate, nonAdItems, adPageToRemove.pagebox, true, width, height, false)
                    } else {
                        it
                    }
                }

                groups = toMap
            }
        } else {
            groups -= adPageToRemove
        }

        for (item in adPageToRemove.items.filter { it.isAdWithWebView }) {
            item.adHolder?.destroyAd()
        }
    }

    @Synchronized
    fun removeRegularFranchisePages(id: String) {
        groups = groups.filter { id != it.franchiseMeta?.item?.id }
        paginate()
        activity.lifecycleScope.launch {
            AndroidUtils.showShortToastRes(activity, R.string.hidden_item_text_hidden)
        }
    }

    /**
     * Section persistence is started on a background thread and may finish after this returns.
     * Only regular and cover pages are saved, so loading, end and ad pages are rebuilt after
     * restore; the keys match restoreState.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runOnBackgroundThread {
            section.persist()
        }
        val statePage = Bundle()
        val groupedItems = groups.filter { it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER }
        statePage.putParcelableArrayList("grouped_items", ArrayList(groupedItems))
        statePage.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return statePage
    }

    /**
     * Runs without the instance lock except around the rate-me insert. A synthetic rate-me item is
     * put at the head of the waiting items, so it is placed next, with a timestamped id so each is
     * distinct, and preferences record the launch count and time.
     */
    fun onPageChanged(newPageIndex: Int) {
        currentPageIndex = newPageIndex
        fetchMoreIfNeeded(newPageIndex)
        placePendingAd()
        if (newPageIndex > 0 && RateMeHelper.shouldShow()) {
            val rateMePage = FeedItem()
            rateMePage.type = "synthetic-rate-me"
            rateMePage.id = "synthethic-rate-me-${System.currentTimeMillis()}"
            synchronized(this) {
                ungroupedItems = listOf(rateMePage) + ungroupedItems
            }
            with(FlipboardManager.instance) {
                preferences.edit()
                        .putInt("rate_launch", launchCount)
                        .putLong("rate_time", System.currentTimeMillis())
                        .apply()
            }
        }
        // Lays out more pages when two or fewer remain from the current one: 10 pages with index 8
        // give 2, so paginate runs.
        if (groups.size - currentPageIndex <= 2) {
            paginate()
        }
    }

    /**
     * Acts only on a real size change and repaginates on the computation scheduler by completing
     * an empty observable there; sections that paginate one by one pass 1 as the threshold.
     */
    fun onSizeChanged(newWidth: Int, newHeight: Int) {
        if (width != newWidth || height != newHeight) {
            width = newWidth
            height = newHeight
            Observable.empty<Any>()
                    .subscribeOnMainThread()
                    .doOnComplete {
                        if (section.paginatesOneByOne) {
                            paginate(1)
                        } else {
                            paginate()
                        }
                        // pages first laid out here (the load ended before the size was known) get their activity now
                        FranchiseInfo.prefetchAround(currentPageIndex, groups)
                    }
                    .subscribe()
        }
    }

    @Synchronized
    private fun updateFavoriteCover(forceToCreate: Boolean) {
        val cover = createFavoriteCover(forceToCreate)
        if (cover != null) {
            groups = groups.toMutableList().apply { set(0, cover) }
        }
    }

    @Synchronized
    private fun fetchMoreIfNeeded(currentPage: Int) {
        val minPagesAhead = adPageOffset.coerceAtLeast(5)
        if (section.isEndOfFeed) {
            if (groups.contains(loadingPage)) {
                groups = groups - loadingPage
            }
            if (!groups.contains(endPage)) {
                groups = groups + endPage
            }
        } else if (ungroupedItems.size < 10 && groups.size - currentPage < minPagesAhead && section.canFetchMore && !section.isSingleAuthor) {
            paginatorLog.d("Fetching more")
            FeedUpdater.loadMoreForSection(section, false)
            if (section.isLoading) {
                addLoadingPage()
            }
        }
    }

    /**
     * With brand safety on, no ad cycle starts while no items are waiting. If consent is still
     * pending, the fetch is deferred to the consent listener in restoreState; otherwise adManager
     * starts a fresh cycle over the current pages, and any waiting native ad is discarded. Setting
     * adsNeedInit to false does not call back here, because the delegate only reacts to true.
     */
    private fun maybeFetchAd() {
        val fetchOk = !(AdConfig.isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        if (entered && adsNeedInit && hasRegularGroups() && fetchOk) {
            if (PrivacySettings.isConsentPending) {
                FeedAdManager.log.d("[${section.title}] Waiting for consent status to fetch ads")
                adManager.pendingConsent = true
            } else {
                adManager.reset(groups)
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    @Synchronized
    private fun createFavoriteCover(forceToCreate: Boolean): Group? {
        val franchiseItems = ArrayList<FeedItem>()
        // franchise groups are unpacked into their items; the groups are remembered so used items can be removed from them
        val candidates = ungroupedItems.asSequence()
                .flatMap { item ->
                    if (item.isGroup) {
                        franchiseItems.add(item)
                        (item.items ?: listOf()).asSequence()
                    } else {
                        sequenceOf(item)
                    }
                }
                .filter { isEligibleForAd(section, it) }
                .toList()
        // Example: candidates [P1, D, P2] with D a disco mod give cover [P1, D]; candidates [P1,
        // P2] with no disco mod give [P1], which needs force.
        val discoMod = candidates.take(3).firstOrNull { it.isDiscoMod }
        val nonDiscoMod = candidates.firstOrNull { !it.isDiscoMod }
        val (coverItems, hasDiscoMod) = if (discoMod != null && nonDiscoMod != null) {
            listOf(nonDiscoMod, discoMod) to true
        } else {
            val firstItems = candidates.take(3)
            (if (firstItems.size < 3) firstItems.take(1) else firstItems) to false
        }
        if (coverItems.size < 3 && !hasDiscoMod && !forceToCreate) {
            return null
        }
        return if (coverItems.isEmpty() && !hasDiscoMod) {
            val titleItem = FeedItem("post")
            titleItem.title = section.title
            Group(section, FavoriteCoverTemplates.single, mutableListOf(titleItem), Group.PageType.FAVORITE_COVER)
        } else {
            for (franchiseItem in franchiseItems) {
                // A copy made by a JSON round trip, so the franchise item shared with the section
                // keeps its children; the copy without the cover items replaces it in
                // ungroupedItems.
                val franchiseCopy = JsonHelper.fromJson(JsonHelper.toJson(franchiseItem), FeedItem::class.java)
                if (franchiseCopy != null) {
                    franchiseCopy.items = franchiseCopy.items?.filter { !coverItems.contains(it) }
                    val updatedItems = ungroupedItems.toMutableList()
                    val index = updatedItems.indexOf(franchiseItem)
                    updatedItems[index] = franchiseCopy
                    ungroupedItems = updatedItems
                }
            }
            // Removes cover items that were top-level waiting items; cover items taken from
            // franchises were already removed from the copies.
            ungroupedItems = ungroupedItems - coverItems
            val template = if (hasDiscoMod) {
                FavoriteCoverTemplates.discoModTemplate()
            } else if (coverItems.size == 3) {
                FavoriteCoverTemplates.triple
            } else {
                FavoriteCoverTemplates.single
            }
            Group(section, template, coverItems.toMutableList(), Group.PageType.FAVORITE_COVER)
        }
    }

    @Synchronized
    private fun placeFullPageAd() {
        if (!adManager.hasFullPageAdToPlace()) {
            return
        }
        if (currentPageIndex >= 0 && currentPageIndex < groups.size) {
            FeedAdManager.log.d("[AD-PLACING] Placing full page ad")
            val adSlot = adManager.getFullPageAdToPlace(currentPageIndex, groups)
            if (adSlot != null && adSlot.asset != null && adSlot.ad.page <= groups.size) {
                if (adSlot.brandSafetyKeys != null) {
                    val previousPageItems = groups.getOrNull(adSlot.ad.page - 1)?.items
                    val nextPageItems = groups.getOrNull(adSlot.ad.page)?.items
                    // the ad is only placed if the pages around it pass the brand safety checks
                    val brandSafetyChecks = listOfNotNull(
                            nextPageItems?.let {
                                BrandSafetyChecker.filterBrandSafe(it, adSlot.ad, adSlot.brandSafetyKeys).doOnError {
                                    FeedAdManager.log.d("[AD-PLACING] Brand safety check failed for page after ad at ${adSlot.ad.page}")
                                }
                            },
                            previousPageItems?.let {
                                BrandSafetyChecker.filterBrandSafe(it, adSlot.ad, adSlot.brandSafetyKeys).doOnError {
                                    FeedAdManager.log.d("[AD-PLACING] Brand safety check failed for page before ad at ${adSlot.ad.page}")
                                }
                            })
                    Completable.merge(brandSafetyChecks).toObservable<Any>()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete {
                                adManager.markAdPlaced(adSlot)
                                addGroupForAd(adSlot)
                            }
                            .doOnError {
                                FeedAdManager.log.d("[AD-PLACING] Dropping full page ad at ${adSlot.ad.page}")
                            }
                            .takeUntil(FlipHelper.flipEvents().filter { it.isStart })
                            .doFinally {
                                adManager.setPlacingFullPageAd(false)
                            }
                            .subscribe(SimpleObserver())
                } else {
                    addGroupForAd(adSlot)
                }
            } else {
                FeedAdManager.log.d("Ad was invalid :(")
            }
            return
        }
        // Reached when there are no pages, for example index 0 with a size of 0.
        FeedAdManager.log.d("Index $currentPageIndex is outside 0..${groups.size - 1}")
    }

    /** Keeps [adSlot] as the native ad waiting for a page (see [placePendingAd]). */
    @Synchronized
    internal fun loadAdSlot(adSlot: FeedAdManager.AdSlot) {
        pendingAd = adSlot
    }

    /** Places the waiting native ad, if any. */
    internal fun refreshPager() = placePendingAd()

    @Synchronized
    private fun placePendingAd() {
        val adSlot = pendingAd ?: return
        val ad = adSlot.ad ?: return
        val refersTo = ad.item?.refersTo ?: ad.item
        var insertIndex = (currentPageIndex.coerceAtLeast(adManager.maxPageIndexSeen) + 1)
                .coerceAtLeast(adManager.lastAdIndex + ad.min_items_before_shown + 1)
        FeedAdManager.log.d("[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. " +
                "(currentPage=$currentPageIndex, lastAdIndex=${adManager.lastAdIndex}, insertIndex = $insertIndex" +
                ", grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})")
        if (insertIndex < groups.size) {
            val isBrandSafety = ad.isBrandSafetyApplicable
            FeedAdManager.log.d("(Is Brand Safety ad? $isBrandSafety)")
            // Brand-safety ads must sit within the range ending at the last page marked
            // isBrandSafetyOk. Example: last 12 and range 4 give first 9, so index 7 moves to 9,
            // and index 14 discards the ad.
            if (AdConfig.isBrandSafetyEnabled() && isBrandSafety) {
                val lastAdInsertionIndex = groups.indexOfLast { it.isBrandSafetyOk }
                val firstRangeIndex = lastAdInsertionIndex - AdConfig.adInsertionRange + 1
                if (lastAdInsertionIndex == -1 || insertIndex > lastAdInsertionIndex) {
                    FeedAdManager.log.d("> Drop Brand Safety ad(${ad.ad_type} - ${refersTo?.type}), it wants to be inserted at index " +
                            "$insertIndex but lastAdInsertionIndex is $lastAdInsertionIndex")
                    pendingAd = null
                    adManager.discardAd(adSlot, currentPageIndex, groups)
                    return
                }
                if (insertIndex < firstRangeIndex) {
                    FeedAdManager.log.d("> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstRangeIndex")
                    insertIndex = firstRangeIndex
                }
            }
            // Standard native ads try to share a page that holds at most one plain item with no
            // franchise and no follow_discovery item; if a shared layout fits more than one item,
            // it replaces that page. Otherwise the ad gets its own full page, and group ads are
            // split like franchises with an optional DFP companion page. All new pages go in at
            // insertIndex.
            if (!ad.item.isMraidFullBleed && (refersTo == null || !refersTo.isDfpCustomTemplateAd && !refersTo.isStoryboardSection)) {
                val group = groups[insertIndex]
                val hasFollowDiscovery = group.items.any { it.type == "follow_discovery" }
                val canShareGroup = group.items.size <= 1 && group.items.none { it.isGroup } && group.franchiseMeta == null
                val adGroups: List<Group> = if (!ad.item.isGroup && canShareGroup && !hasFollowDiscovery) {
                    val sharedItems = group.items + listOf(ad.item)
                    val sharedGroup = PageGroupFactory.layoutPage(section, sharedItems, listOf(), ArrayList(), width, height, false).first
                    if (sharedGroup != null && sharedGroup.items.size > 1) {
                        groups = groups.toMutableList().apply { removeAt(insertIndex) }
                        listOf(sharedGroup)
                    } else {
                        listOf(Group(section, PageGroupFactory.templateDefault, ad.item, Group.PageType.REGULAR))
                    }
                } else if (ad.item.isGroup) {
                    var franchiseGroups = PageGroupFactory.splitFranchise(section, ad.item, listOf(), width, height)
                    val dfpCompanionAd = ad.dfp_companion_ad
                    if (dfpCompanionAd != null) {
                        franchiseGroups = franchiseGroups + PageGroupFactory.createAdItemGroup(section, dfpCompanionAd.ad.item)
                    }
                    franchiseGroups
                } else {
                    listOf(Group(section, PageGroupFactory.templateDefault, ad.item, Group.PageType.REGULAR))
                }
                groups = groups.toMutableList().apply { addAll(insertIndex, adGroups) }
                pendingAd = null
                FeedAdManager.log.d("native ad/promoted collection is placed at page index $insertIndex ")
                return
            }
            // MRAID full-bleed ads, DFP custom template ads and storyboards get their referenced
            // item prefetched and a full page of their own, followed by a DFP companion page when
            // there is one.
            ItemPrefetcher.prefetch(section, refersTo!!)
            val adPage = Group(section, PageGroupFactory.templateDefault, ad.item, Group.PageType.REGULAR)
            groups = groups.toMutableList().apply { add(insertIndex, adPage) }
            pendingAd = null
            val dfpCompanionAd = ad.dfp_companion_ad
            if (dfpCompanionAd != null) {
                val companionGroup = PageGroupFactory.createAdItemGroup(section, dfpCompanionAd.ad.item)
                groups = groups.toMutableList().apply { add(insertIndex + 1, companionGroup) }
            }
            FeedAdManager.log.d("FSA banner ad/direct native ad is placed at page index $insertIndex")
        } else {
            FeedAdManager.log.d("Couldn't insert because there weren't enough non-ads yet :(")
        }
    }

    /**
     * Inner class so the setter can reach maybeFetchAd; assigning true calls it every time, even
     * when the value was already true, and assigning false only stores the value.
     */
    inner class BooleanDelegate(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>) = value

        operator fun setValue(thisRef: Any, property: KProperty<*>, newValue: Boolean) {
            value = newValue
            if (newValue) {
                maybeFetchAd()
            }
        }
    }

    companion object {
        /**
         * Used to pick cover candidates: posts, videos, storyboard sections and disco mods that
         * pass validation and are not excluded from the section.
         */
        fun isEligibleForAd(section: Section, feedItem: FeedItem): Boolean {
            return (feedItem.isPost || feedItem.isVideo || feedItem.isStoryboardSection || feedItem.isDiscoMod)
                    && FeedItemValidator.isValid(feedItem) && !section.isItemExcluded(feedItem)
        }
    }
}
