/*
 * Shows a storyboard feed item as a horizontally paged carousel whose pages are the group's child
 * items, one page per span of each multi-page item, and companion ads. bind builds the page list
 * once with buildCarouselItems and gives it to the CarouselView, which calls createItemView back
 * for each page. Scroll and selection callbacks read the same list and the multi-page bounds to
 * move the panning background and to activate and track pages. setViewFlags and setClickListeners
 * must run before pages are created, because createItemView and onPageSelected read those lateinit
 * fields. setActive brackets one viewing session: it records a start time and counts ad
 * impressions, then logs the viewed metric when the view deactivates.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipProgressEvents
import flipboard.core.R
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.CarouselPage
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import activation.Activatable
import io.reactivex.rxjava3.disposables.Disposable
import util.clamp
import app.util.isNotNullOrEmpty
import app.util.subscribeOnMainThread
import app.ads.NativeAdSession
import rx.bindTo
import java.util.concurrent.atomic.AtomicInteger

class StoryboardView(context: Context) : FrameLayout(context), FeedItemView, Activatable,
    CarouselView.CarouselViewAdapter<StoryboardView.StoryboardCarouselItem>, ViewPager.OnPageChangeListener {
    var feedItem: FeedItem? = null
    /**
     * One entry per carousel page, so carousel positions index it directly; assigned in bind and
     * read by the scroll, selection and activation code.
     */
    private lateinit var carouselItems: List<StoryboardCarouselItem>
    private var containerSection: Section? = null
    private lateinit var section: Section
    private lateinit var viewFlags: SectionViewAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Page number given to single-page items, ads, and the first page of a multi-page item;
     * activatePage only tracks pages whose index equals it.
     */
    private var pageIndex: Int = 0
    /**
     * Pixel offset from the previous onPageScrolled call, used to pan the background by the
     * difference.
     */
    private var lastPanPosition = 0
    /**
     * Carousel positions of the first and last page of the latest expanded multi-page item; both
     * stay -1 when there is none.
     */
    private var firstItemPosition = -1
    private var lastItemPosition = -1
    private val carouselView: CarouselView by bindView(R.id.carousel_view)
    private val panningImageView: PanningImageView by bindView(R.id.panning_background_image)
    /**
     * Stays -1 until the first onPageSelected, which makes both onPageSelected and setActive skip
     * page-level work.
     */
    private var currentPage = -1
    /**
     * Uptime at activation, reset to -1 on deactivation; only a positive value produces a viewed
     * metric.
     */
    private var viewStartTime: Long = -1
    private val adImpressionCount = AtomicInteger(0)
    private var impressionSubscription: Disposable? = null
    /**
     * Distinct items with a display metric seen during the current activation; its size is
     * reported on deactivation and then it is cleared.
     */
    private val viewedItems = mutableListOf<FeedItem>()
    var sectionViewUsageTracker: SectionTracker? = null

    private var viewabilityTracker: NativeAdSession? = null

    /**
     * One carousel page: either a feed item or an ad, set by the matching constructor, plus the
     * page's number within its item.
     */
    class StoryboardCarouselItem {
        private val feedItem: FeedItem?
        private val ad: Ad?
        private var index: Int

        constructor(item: FeedItem, index: Int) {
            this.feedItem = item
            this.ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            this.feedItem = null
            this.ad = ad
            this.index = index
        }

        fun getAd(): Ad? {
            return ad
        }

        fun getIndex(): Int {
            return index
        }

        fun getFeedItem(): FeedItem? {
            return feedItem
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    /**
     * Worked example with pageIndex 0 and items [A, B with multiPageSpan 3]: the positions are
     * 0:A/0, 1:B/0, 2:B/1, 3:B/2, so firstItemPosition is 1 and lastItemPosition is 3. Ads are
     * inserted after that.
     */
    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryboardCarouselItem> {
        val carouselItems = mutableListOf<StoryboardCarouselItem>()
        // Hidden items are only filtered out when there is no flint ad. If every item is hidden,
        // the first original item is kept so a page still exists; if the list is null or empty, a
        // new "status" item is used.
        if (storyboardItem.flintAd == null) {
            // For pages that have no remaining items (e.g. they were all hidden), put in a hint to remove stories
            val availableItems = storyboardItem.items?.filterNot {
                FlipboardApp.get().currentUser.isItemHidden(it, false)
            } ?: emptyList()
            storyboardItem.items = availableItems.ifEmpty {
                val firstItem = storyboardItem.items?.firstOrNull() ?: FeedItem("status")
                listOf(firstItem)
            }
        }

        storyboardItem.items?.forEach { item ->
            item.parentGroup = feedItem
            if (item.multiPageSpan > 0) {
                // Expand multipages to all its pages and keep track of the indices so we can compute the parallax effect
                var span = item.multiPageSpan
                var index = pageIndex
                // Adds one entry per spanned page with an increasing index, recording where the
                // first and last of them land in the list.
                while (span > 0) {
                    if (index == pageIndex) {
                        firstItemPosition = carouselItems.size
                    }
                    lastItemPosition = carouselItems.size
                    carouselItems.add(StoryboardCarouselItem(item, index))
                    index++
                    span--
                }
            } else {
                carouselItems.add(StoryboardCarouselItem(item, pageIndex))
            }
        }

        storyboardItem.flintAd?.companion_ads?.forEach { companionAd ->
            val ad = companionAd.companion_ad
            // Entries without an ad, and negative indices other than -3, are dropped; -3 appends
            // the ad after all current pages.
            if ((companionAd.index < 0 && companionAd.index != -3) || ad == null) {
                return@forEach
            }

            // Non-negative indices count child items, not pages. In the A, B×3 example, index 1
            // inserts before B's first page, at position 1.
            val index = when {
                companionAd.index >= 0 -> countItemsBeforeAd(companionAd.index, carouselItems)
                else -> carouselItems.size
            }

            // Insertion shifts every later page, and each following ad's position is computed
            // against the list as it now stands, earlier ads included.
            carouselItems.add(index, StoryboardCarouselItem(ad, pageIndex))
        }

        return carouselItems
    }

    /**
     * takeWhile stops at the first page holding the target item, so every page of a multi-page
     * item counts only once before it. If no page matches, the result is the list size and the ad
     * goes at the end.
     */
    private fun countItemsBeforeAd(adIndex: Int, carouselItems: List<StoryboardCarouselItem>): Int {
        // because ad indices are relative to items in this stream, we shouldn't count storyboard view pages
        // that are really just more pages of the same item.
        val adFeedItem = feedItem?.items?.get(adIndex)
        return carouselItems.takeWhile { it.getFeedItem() != adFeedItem }.count()
    }

    /**
     * Outside the multi-page range, the result is the fraction of a page toward that range,
     * clamped to one page. With first 1 and last 3: position 0.5 gives 0.5, position 3.4 gives
     * -0.4, and 2.0 gives 0. With no multi-page item (both -1), any position from 0 up gives -1.
     */
    private fun computeParallaxFactor(absolutePosition: Float): Float {
        val position = when {
            absolutePosition < firstItemPosition -> clamp(firstItemPosition - absolutePosition, 0.0f, 1.0f)
            absolutePosition > lastItemPosition -> clamp(lastItemPosition - absolutePosition, -1.0f, 0.0f)
            else -> 0f
        }

        return position
    }

    /**
     * Called repeatedly during a drag; positionOffsetPixels is measured from the left page, so the
     * difference from the last call is the movement since then.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val pixelDelta = positionOffsetPixels - lastPanPosition
        val parallaxFactor = computeParallaxFactor((position + positionOffset))

        panningImageView.stopPanning()
        // Shifts the background by the factor times the view width, sliding it in or out along
        // with the multi-page pages.
        panningImageView.translationX = measuredWidth * parallaxFactor

        // Panning only happens inside the multi-page range. An offset of 0 means the pager has
        // settled, so automatic panning resumes; otherwise the image follows the finger by the
        // pixel difference.
        if (parallaxFactor == 0f) {
            when (positionOffsetPixels) {
                0 -> panningImageView.startPanning()
                else -> {
                    panningImageView.stopPanning()
                    panningImageView.panBy(pixelDelta)
                }
            }
        }

        lastPanPosition = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(position: Int) { }
    override fun onPageSelected(position: Int) {
        // On the first selection there is no previous page, so only currentPage is recorded.
        if (carouselView.getViewCount() > 0 && currentPage >= 0) {
            val oldView = carouselView.getViewAt(currentPage)

            val newView = carouselView.getViewAt(position)
            // A move counts as a page change only when it reaches a different item. Moving between
            // pages of the same multi-page item only toggles the overlay views, with no
            // activation, swipe event or callback.
            if ((position != currentPage) &&
                    (carouselItems[currentPage].getFeedItem() !== carouselItems[position].getFeedItem())) {
                if (newView is CarouselPage) {
                    newView.setCarouselPageActive(true)
                }
                if (oldView is CarouselPage) {
                    oldView.setCarouselPageActive(false)
                }
                activatePage(position)
                UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                    set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                    set(UsageEvent.CommonEventData.page_num, position)
                    submit()
                }
                onHorizontalPageChange()
            } else { /* not a page change */
                if (position != currentPage) {
                    if (oldView is FeedItemOverlayView) {
                        oldView.setCarouselPageActive(false)
                    }
                    if (newView is FeedItemOverlayView) {
                        newView.setCarouselPageActive(true)
                    }
                }
            }
            // Runs for every selection after the first, whether or not the item changed.
            trackAdImpression(position)
        }
        currentPage = position
    }

    /**
     * Skips ad pages (no feed item) and the later pages of a multi-page item, so each item is
     * tracked from one page only. Albums track each sub-item instead of themselves.
     */
    private fun activatePage(position: Int) {
        val positionPageIndex = carouselItems[position].getIndex()
        val item = carouselItems[position].getFeedItem()
        if (item != null && positionPageIndex == pageIndex) {
            item.parentGroup?.let { parentItem ->
                sectionViewUsageTracker?.updateChildItems(listOf(item), parentItem, section, "story_board")
            }

            if (item.isAlbum) {
                item.items?.let { subItems ->
                    subItems.forEach { subItem -> trackItemView(subItem) }
                }
            } else {
                trackItemView(item)
            }
        }
    }

    /**
     * The display metric is logged on every call, but viewedItems keeps each item only once, so
     * the count sent on deactivation is of distinct items.
     */
    private fun trackItemView(item: FeedItem) {
        item.metricValues?.display?.let { display ->
            FeedAdManager.logAdMetricFlag(display, null, false, false)
            if (!viewedItems.contains(item)) {
                viewedItems.add(item)
            }
        }
    }

    /**
     * Only ad pages have an ad; one whose impression is already marked logged is not logged again.
     */
    private fun trackAdImpression(position: Int) {
        carouselItems[position].getAd()?.let { ad ->
            ad.impressionValue?.let {
                if (!ad.impressionLogged) {
                    FeedAdManager.logImpression(it, FeedAdManager.AdEvent2.IMPRESSION, ad.impression_tracking_urls, ad, null)
                }
            }
        }
    }

    override fun getView(): StoryboardView {
        return this
    }

    /**
     * The page list must be assigned before setItems and before any selection callback, which
     * indexes it. The chevron appears only when there is more than one page and the first child
     * has not disabled the hint.
     */
    override fun bind(container: Section?, section: Section, item: FeedItem) {
        feedItem = item
        containerSection = container
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)
        val disableChevron = item.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled == true
        if (carouselItems.size > 1 && !disableChevron) {
            carouselView.addChevron()
        }
        carouselView.bindHeader(section, item)
        item.flintAd?.let {
            carouselView.clearHeaderBackground()
        }

        // Runs last and replaces the tracker only when this item's flint ad has verification
        // scripts.
        startViewabilityTracking()
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    /**
     * Every page reports view type 0.
     */
    override fun getItemViewType(item: StoryboardCarouselItem, position: Int): Int {
        return 0
    }

    /**
     * Both subscriptions are tied to this view with bindTo. A flip start stops the background
     * panning, and user feedback events refresh the adapter so createItemView can check again
     * which items are hidden.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val viewAttachedPanningUpdates = FlipProgressEvents.events()
                .filter { it is FlipProgressEvents.FlipStarted }
                .subscribeOnMainThread().doOnNext { panningImageView.stopPanning() }

        viewAttachedPanningUpdates.bindTo(this).subscribe()
        FlipboardApp.get().currentUser.itemFeedbackBus.events().bindTo(this).subscribe { carouselView.refreshAdapter(true) }

    }

    /**
     * Branches in this order: hidden item, flagged layout; multi-page item, overlay view; image
     * with overlay customizations, overlay view; other items, the standard section item view; no
     * item, ad view.
     */
    override fun createItemView(storyBoardCarouselItem: StoryboardCarouselItem, position: Int, convertView: View?, parent: ViewGroup): View {
        val item = storyBoardCarouselItem.getFeedItem()
        val index = storyBoardCarouselItem.getIndex()
        val ad = storyBoardCarouselItem.getAd()

        item?.let { item ->
            if (FlipboardApp.get().currentUser.isItemHidden(item, false)) {
                return LayoutItemView(context, this, R.layout.flagged_item).run {
                    val flaggedLabelText = this.getView().findViewById<View>(R.id.removed_text) as FLTextIntf
                    flaggedLabelText.setText(resources.getString(R.string.story_hidden_label_title))
                    val view = this.getView()
                    view.let { itemView ->
                        itemView.setOnClickListener(storyBoardClickListener)
                    }
                    view
                }
            }

            if (item.isMultiPage) {
                // Only the page with index 0 sets the image, so the later pages of the same story
                // keep it.
                if (index == 0) { /* Set the panning background image if this view is at the beginning of a story */
                    panningImageView.setImage(item.image)
                }
                val view = FeedItemOverlayView(context)
                // The overlay gets the carousel header height and the rest of the parent's
                // measured height.
                view.setHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                view.setIndex(index)
                view.bind(containerSection, section, item)
                return view
            } else if (item.isImage && item.overlayCustomizations.isNotNullOrEmpty()) {
                val view = FeedItemOverlayView(context)
                view.setHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                view.setIndex(index)
                view.bind(containerSection, section, item)
                return view
            } else {
                return SectionViewAdapter.createItemView(
                        LayoutInflater.from(context),
                        parent,
                        section,
                        null,
                        item,
                        false,
                        viewFlags,
                        true,
                        false,
                        storyBoardClickListener,
                        {},
                        false,
                        sectionViewUsageTracker
                ).apply {
                    bind(containerSection, section, item)
                    getView().let { itemView ->
                        itemView.setOnClickListener(storyBoardClickListener)
                    }
                    setTopOffset(carouselView.getHeaderHeight())
                }.getView()
            }

        } ?: run {
            // Ad pages always have a null feed item, so this branch handles them.
            val view = inflate(context, R.layout.item_ad, null) as AdItemView
            // The asset is picked for this storyboard's current width and height.
            val assetToDisplay = ad?.getBestAssetToDisplay(width, height, false)
            view.bindAd(section, FeedAdManager.AdSlot(ad, assetToDisplay))
            view.bind(containerSection, section, ad?.item)
            return view
        }
    }

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        viewFlags = itemViewFlags
    }

    fun setClickListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Page-level work needs a selected page. Viewability handling below runs in every case and the
     * argument is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (currentPage >= 0) { // If the page had no items, it might not have active content
            val childView = carouselView.getViewAt(currentPage)

            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                activatePage(currentPage)
                if (childView is FeedItemOverlayView) {
                    panningImageView.startPanning()
                }
                if (childView is CarouselPage) {
                    childView.setCarouselPageActive(true)
                }

                // Count the impressions reported for this item's ad while the page is active
                adImpressionCount.set(0)
                // Counts only impression events whose ad is this item's flint ad, compared by
                // identity, starting from zero at each activation.
                impressionSubscription = FeedAdManager.impressionEvents().doOnNext { ad ->
                    if (ad === feedItem?.flintAd) {
                        adImpressionCount.incrementAndGet()
                    }
                }.subscribe()
            } else {
                // Deactivation work runs only when an item is bound; otherwise the subscription,
                // start time and viewed list are left as they are.
                feedItem?.let { item ->
                    /** Do not track if the item did not have a "viewed" metric **/
                    item.metricValues?.viewed?.let {
                        if (viewStartTime > 0) {
                            val adViews = adImpressionCount.get()
                            // Reports the elapsed time, the number of distinct viewed items, and
                            // the impression count, with a count of 0 passed as null.
                            FeedAdManager.logAdMetricWithCount(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - viewStartTime, viewedItems.size, if (adViews != 0) adViews else null, false)
                        }

                    }
                    viewStartTime = -1

                    if (childView is FeedItemOverlayView) {
                        panningImageView.stopPanning()
                    }
                    if (childView is CarouselPage) {
                        childView.setCarouselPageActive(false)
                    }
                    impressionSubscription?.dispose()
                    impressionSubscription = null
                    viewedItems.clear()
                }
            }
        }

        when {
            // Activation closes and restarts the current session; deactivation releases it and
            // creates a new one for the next activation.
            active -> {
                viewabilityTracker?.close()
                viewabilityTracker?.start()
            }
            else -> {
                viewabilityTracker?.release()
                startViewabilityTracking()
            }
        }

        return active
    }

    /**
     * When the flint ad has no verification scripts, viewabilityTracker keeps its current value.
     */
    fun startViewabilityTracking() {
        feedItem?.flintAd?.vendor_verification_scripts?.let {
            viewabilityTracker = NativeAdSession.create(this, context, it)
        }
    }
}
