/*
 * Lays out one page of a section feed: a full-page divider view, an optional section header with
 * its toolbar, and one item view per area of the page's SectionPageTemplate, placed by fractional
 * area coordinates. Item holders are added through addItemViewHolder until the template's item
 * count is reached, then refreshItems binds them and applies padding. onMeasure sizes the scrubber
 * and header first and gives the items the remaining height, and onLayout places the items below
 * the header. updateHeader builds or reuses a toolbar according to the page-mode flags set earlier
 * by the setup and setter methods. While the view is attached, bus events swap items for flagged
 * placeholders and back and refresh the follow controls, and setActive, startListening and
 * onPageExit drive usage tracking, ad metrics and open-measurement sessions as the page enters and
 * leaves view.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.ads.NativeAdSession

import app.ads2.AdVisibilityTracker
import app.ads2.filterDisplayable
import app.ads2.getActivity
import app.ads2.logException
import app.ads2.toHeaderText

import com.flipboard.data.models.ValidSectionLink

import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.LayoutItemView
import flipboard.gui.section.item.PageboxView
import flipboard.gui.section.item.ItemPostView as PostItemPhone
import flipboard.gui.section.item.RoundUpItemView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionPageTemplate
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.ImageLoader

import hn.toListString

import app.settings.FeatureSettingsFragment

import io.reactivex.rxjava3.core.Observable

import io.reactivex.rxjava3.disposables.Disposable


import app.util.ColorUtils
import app.util.ReusablePool
import app.util.subscribeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnMainThread

import app.util2.getAttrColor
import app.util2.getColorCompat

import flipboard.gui.CarouselPage

import rx.ObserverAdapter
import rx.bindTo
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.min

/**
 * Container for the Views of the items in a section page, with the section header on top.
 */
open class BaseSectionView(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val usageTracker: SectionTracker?,
    private val navFrom: String
) : ViewGroup(context),
    CarouselPage,
    FlippingPage,
    AdVisibilityTracker.Host {

    /**
     * Computed in updateHeader from canShowFollow, the layout and the section's follow rules;
     * updateToolbarFollow reads it to decide whether the follow button is shown.
     */
    private var followEnabled = false
    /**
     * Page-mode flags set by setupTilePage, setupHeaderPage and setupSpecialPage; updateHeader
     * checks them in a fixed priority (magazineCover, headerOnlyMode, fullTitleMode, coverMode),
     * so only the first true one picks the header style.
     */
    private var headerOnlyMode = false
    private var fullTitleMode = false
    private var coverMode = false
    private var magazineCover = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    /**
     * When true, a full-bleed page does not force the inverted header style, and updateHeader does
     * not apply the gradient header background.
     */
    private var hasFullBleedHeader = false
    private var firstPageInFeed = false
    /**
     * When true, items whose area starts at y = 0 are measured taller by the header height and
     * laid out from the very top, under the header.
     */
    var fullBleed = false
    /**
     * When true, the non-free-form path of applyItemPadding zeroes the first item's left, right
     * and bottom padding and keeps only its top padding.
     */
    var fullMargin = false
    var scrubber: SectionScrubber? = null
    /**
     * Forces the toolbar divider off in updateHeader; set by hideTitle and by the special and
     * header page setups.
     */
    var alwaysHideSeperator = false
    private var inverted = false
    private var titleHidden = false
    private var loadSubscription: Disposable? = null
    /**
     * Filled only by setActive(true) when canRenderItems() holds; onPageExit reads its size, so
     * setActive(true) must have run first or the access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    private var openMeasurementSession: NativeAdSession? = null
    /**
     * Set in updateHeader each time a toolbar is built; it picks the share source label and turns
     * off follow and the remove-contributor item.
     */
    private var isSelreDex = false
    /**
     * Recomputed on every measure as width < height of the item area, and used to pick the area
     * set for measuring, layout and score drawing.
     */
    private var isWideLayout = false
    val template: SectionPageTemplate = group.template
    val items: List<FeedItem> = group.items
    /**
     * Holders in template-area order: index i pairs with area i and items[i], so flagging and
     * restoring must keep a holder at the same position.
     */
    private val itemViewHolders = ArrayList<FeedItemView>()
    /**
     * Maps each original holder to the placeholder that replaced it, so refreshItemsForDomain can
     * put the original back.
     */
    private val holderToFlagged = HashMap<FeedItemView, LayoutItemView>()
    /**
     * Cleared once a background color is set explicitly; updateHeader applies the gradient header
     * background only while this is still true.
     */
    private var useDefaultBackground = true
    /**
     * Its isEnabled, together with a non-null scorePaint, gates the debug score overlay in
     * dispatchDraw.
     */
    var layouts: FlipLog = FlipLog.create("layouts")
    private val scorePaint: Paint? = null
    val mgr: FlipboardManager = FlipboardManager.instance
    /**
     * Receives the page's active state from setActive.
     */
    private val adVisibilityTracker = AdVisibilityTracker(this)
    /**
     * Counts ad-bus events for this page's flint ad between startListening, which resets it, and
     * onPageExit, which reports it.
     */
    private val flintAdEventCount = AtomicInteger(0)
    /**
     * Handles only the share item and returns false for every other item, reporting it as not
     * handled.
     */
    private val menuClickListener = Toolbar.OnMenuItemClickListener { menuItem ->
        if (menuItem.itemId == R.id.section_share_button) {
            val args = SectionNavigationArgs(
                getActivity(this),
                section,
                if (isSelreDex) "magazine_header" else "layout_nav_bar"
            )
            SectionActionDispatcher.dispatchShare(args, SheetOptions.SectionSheetOptions(section))
            true
        } else {
            false
        }
    }
    /**
     * Divider view, added as the first child; its content is set once the last item holder
     * arrives.
     */
    private val itemsView: SectionPageDividerView
    var headerView: SectionHeaderView? = null

    init {
        // Lets this ViewGroup's own draw pass run, which a ViewGroup skips by default.
        setWillNotDraw(false)
        itemsView = SectionPageDividerView(context)
        addView(itemsView)
        // The header is inflated only when the group does not hide it; otherwise headerView stays
        // null and every header step is skipped.
        if (!group.hideHeader) {
            val header = View.inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
        // Enables getChildDrawingOrder, which places the divider and header at the end of the
        // drawing order.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Recomputed on every read, so the report-user item reflects the section state when the
     * toolbar is built or a Saved event arrives.
     */
    private val reportUserVisibility: Boolean
        get() = section.isReportable() && section.profileUserId != null

    private fun isImageRightLayout(
        item: FeedItem?,
        area: SectionPageTemplate.Area,
        subView: View
    ): Boolean {
        // An item counts as image-right only when its view is a PostItemPhone in IMAGE_RIGHT
        // layout spanning the full width (area width 1.0), on a page with more than one item, in a
        // section that is not numbered.
        return item != null && subView is PostItemPhone && area.width == 1.0f
                && items.size > 1 && !section.meta.numbered
                && subView.layout == PostItemPhone.ImageLayout.IMAGE_RIGHT
    }

    private fun submitPageboxUsage() {
        // Nothing is reported when the group has no pagebox or the pagebox has no hints.
        val pagebox = group.pagebox ?: return
        val pageboxHints = pagebox.pageboxHints ?: return
        val usage = UsageEvent.create(
            UsageEvent.EventAction.pagebox_display,
            UsageEvent.EventCategory.section
        )
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
            .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
            .set(UsageEvent.CommonEventData.type, pagebox.usageType)
        // The item count is set only when the pagebox has an item list, and only displayable items
        // are counted.
        pagebox.items?.let { usage.set(UsageEvent.CommonEventData.number_items, it.filterDisplayable().size) }
        usage.submit()
    }

    private fun refreshItemsForDomain(domain: String) {
        // Only holders that were replaced by a placeholder are candidates, matched by their item's
        // source domain.
        val toRefresh = holderToFlagged.keys.filter { fiv -> fiv.getItem().getSourceDomain() == domain }
        for (fiv in toRefresh) {
            val hiddenView = holderToFlagged[fiv] ?: continue

            // Inserting the original at hiddenIndex shifts the placeholder to hiddenIndex + 1, and
            // the remove then drops it, so the original ends at the placeholder's old slot.
            val hiddenIndex = itemViewHolders.indexOf(hiddenView)
            itemViewHolders.add(hiddenIndex, fiv)
            itemViewHolders.remove(hiddenView)

            // The child view swap mirrors the list swap at the same child index, so list position
            // and child order stay matched.
            val viewIndex = indexOfChild(hiddenView.view)
            removeView(hiddenView.view)
            addView(fiv.view, viewIndex)
            holderToFlagged.remove(fiv)
        }
    }

    /**
     * With follow enabled, the follow button is shown and personalize and unfollow are hidden,
     * unless a signed-in user already follows this topic; in that case, or with follow disabled,
     * control falls through to hide follow and set personalize and unfollow from the session's
     * copy of the section.
     */
    private fun updateToolbarFollow(toolbar: FLToolbar?, section: Section) {
        if (followEnabled) {
            val manager = FlipboardManager.instance
            if (manager.userSession.isAnonymous() || !section.isTopic() || !section.isFollowed()) {
                if (toolbar != null) {
                    // Prefers the session's copy of the section, falling back to the one passed
                    // in.
                    val sectionToUse = manager.userSession.findSectionById(section.remoteId) ?: section
                    toolbar.showFollowButton(sectionToUse, navFrom)
                }
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisibility(R.id.section_unfollow, false)
                return
            }
        }

        toolbar?.setFollowButtonVisibility(View.GONE)

        var sectionToUse = section

        val updated = FlipboardManager.instance.userSession.findSectionById(sectionToUse.remoteId)
        if (updated != null) {
            sectionToUse = updated
        }

        // Personalize is hidden for a non-topic section that is not personalizable, or is
        // restricted while the personalization toggle is off; topics always get the button set up.
        if (!sectionToUse.isTopic() && (!sectionToUse.isPersonalizeShown
                    || sectionToUse.isCoverStoriesFeed && !FeatureSettingsFragment.personalizationToggle.isEnabled)
        ) {
            toolbar?.hidePersonalizeButton()
        } else {
            toolbar?.setupPersonalizeButton(sectionToUse)
        }

        // Unfollow appears only for a topic that is followed.
        toolbar?.setMenuItemVisibility(R.id.section_unfollow, sectionToUse.isTopic() && sectionToUse.isFollowed())
    }

    /**
     * Replaces every holder whose item equals item with a placeholder from the flagged_item layout
     * carrying the given message, at the same list position and child index, and records the pair
     * so the original can be restored.
     */
    private fun flagItem(item: FeedItem, textRes: Int) {
        val size = itemViewHolders.size
        for (i in 0 until size) {
            val holder = itemViewHolders[i]
            val holderItem = holder.getItem()
            if (holderItem != null && holderItem == item) {
                val flagged = LayoutItemView(context, this, R.layout.flagged_item)
                (flagged.view.findViewById<View>(R.id.removed_text) as FLTextIntf).setText(resources.getString(textRes))
                // Removing and then adding at i keeps the list length fixed, so the bound captured
                // in size stays valid for the rest of the loop.
                itemViewHolders.remove(holder)
                itemViewHolders.add(i, flagged)
                val viewIndex = indexOfChild(holder.view)
                removeView(holder.view)
                addView(flagged.view, viewIndex)
                holderToFlagged[holder] = flagged
            }
        }
    }

    /**
     * Reports viewed items with the "layout" source, where a sponsored storyboard is reported as
     * the item it refers to if it has one; round-up views are reported separately with their
     * items.
     */
    private fun trackItemViews(list: List<Pair<FeedItemView, FeedItem>>) {
        usageTracker?.updateVisibleItems(
            list.map { (_, item) ->
                if (item.isSponsoredStoryboard) item.refersTo ?: item else item
            },
            section,
            "layout"
        )
        usageTracker?.markRoundedUp(
            list.filter { it.first is RoundUpItemView }.map { it.second }
        )
    }

    /**
     * Measures the item views. With a non-zero [commonImageWidth] only the image-right posts are
     * measured again, sharing that image width.
     */
    private fun measureItems(width: Int, height: Int, holders: List<FeedItemView>, commonImageWidth: Int) {
        // A non-zero width marks the second pass from onMeasure, which measures only the
        // image-right posts again.
        val imageRightOnly = commonImageWidth != 0
        for (i in holders.indices) {
            val holder = holders[i]
            // Holder i is measured against area i and items[i], so the three lists must line up
            // index for index.
            val area = template.getAreas(isWideLayout)[i]
            val item = items[i]
            if (imageRightOnly && !isImageRightLayout(item, area, holder.view)) {
                continue
            }
            val itemWidth = (area.getWidth(isWideLayout) * width).toInt()
            var itemHeight = (area.getHeight(isWideLayout) * height).toInt()
            var availableHeight = height
            if (fullBleed && area.getY(isWideLayout) == 0.0f) {
                // Full bleed items at the top extend below the header
                val header = headerView
                if (header != null && header.visibility != GONE) {
                    itemHeight += header.measuredHeight
                    availableHeight = header.measuredHeight + height
                }
                // The offset uses the header's measured height whenever a header exists, even if
                // it is GONE; with no header it is 0.
                holder.setTopOffset(headerView?.measuredHeight ?: 0)
            }
            val x = (area.getX(isWideLayout) * width).toInt()
            val y = (area.getY(isWideLayout) * height).toInt()
            // Example: area x 0.5 and width 0.6 on a 1000 px page give x = 500 and itemWidth 600,
            // clamped to 500 so the child ends at the right edge; the height is clamped the same
            // way against availableHeight.
            val childWidth = min(width - x, itemWidth)
            val childHeight = min(availableHeight - y, itemHeight)
            // Flagged placeholders may shrink their message text to fit the cell height.
            if (holder is LayoutItemView) {
                holder.view.findViewById<TextView>(R.id.removed_text)?.let {
                    adjustFlaggedTextSize(it, childHeight)
                }
            }
            if (imageRightOnly) {
                (holder as PostItemPhone).commonImageWidth = commonImageWidth
            }
            holder.view.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Switches to the small flagged text size only for the story-hidden message, and only when the
     * cell height minus the text view's vertical margins is below twice the default size; example:
     * default 40 px, margins 10 and 10, cell 90 px leaves 70 < 80, so the small size is used.
     */
    private fun adjustFlaggedTextSize(view: TextView, height: Int) {
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        val availableHeight = height - params.topMargin - params.bottomMargin
        val defaultTextSize = getActivity(this).resources.getDimensionPixelSize(R.dimen.default_flagged_text_size)
        if (view.text == resources.getText(R.string.story_hidden_label_title)
            && defaultTextSize * 2 > availableHeight
        ) {
            view.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getActivity(this).resources.getDimensionPixelSize(R.dimen.small_flagged_text_size).toFloat()
            )
        }
    }

    /**
     * Sets up a cover-style page with no title, a cover header, no divider, no full bleed and the
     * default background; it has to run before updateHeader for the mode to take effect.
     */
    fun setupSpecialPage() {
        hideTitle()
        hasFullBleedHeader = true
        coverMode = true
        alwaysHideSeperator = true
        fullBleed = false
        setInverted(false)
    }

    /**
     * Also marks the background as explicitly set, which stops updateHeader from applying the
     * gradient header background; returns its argument.
     */
    fun setInverted(isInverted: Boolean): Boolean {
        inverted = isInverted
        useDefaultBackground = false
        setBackgroundColor(
            if (isInverted) context.getColorCompat(R.color.true_black)
            else context.getAttrColor(R.attr.backgroundDefault)
        )
        return isInverted
    }

    /**
     * Like setupSpecialPage, but selects the full-title header, which builds a toolbar and can
     * show the mute-user item.
     */
    fun setupHeaderPage() {
        hideTitle()
        hasFullBleedHeader = true
        fullTitleMode = true
        alwaysHideSeperator = true
        fullBleed = false
        setInverted(false)
    }

    /**
     * Selects header-only mode, in which updateHeader hands the section, links and state to the
     * header and builds no toolbar.
     */
    fun setupTilePage() {
        hideTitle()
        hasFullBleedHeader = true
        headerOnlyMode = true
        fullBleed = false
        setInverted(false)
    }

    /**
     * Apply padding to the items
     * @param betweenItems the padding between the items
     * @param aroundItem the padding around the items, at the edges of the page
     */
    fun applyItemPadding(betweenItems: Int, aroundItem: Int) {
        // Padding uses the orientation from the configuration, not the isWideLayout value from
        // measuring.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val viewCount = itemViewHolders.size

        // In free-form layout only pages with more than one item are padded, views are padded only
        // when the page is full bleed or the first item is an image or video, and only left and
        // right padding change: item_space goes on sides away from the page edge.
        if (FlipboardManager.instance.isFreeFormLayout()) {
            if (items.size > 1) {
                for (i in 0 until viewCount) {
                    val item = items[0]
                    if (!fullBleed && !item.isImage && !item.isVideo) continue
                    val area = template.getAreas(portrait)[i]
                    val view = itemViewHolders[i].view
                    val oldLeft = view.paddingLeft
                    val top = view.paddingTop
                    val oldRight = view.paddingRight
                    val bottom = view.paddingBottom
                    val padding = resources.getDimensionPixelSize(R.dimen.item_space)
                    val left = if (area.getX(portrait) > 0) padding else oldLeft
                    // Example: x 0.5 with width 0.5 sums to 1.0 and keeps its old right padding; x
                    // 0 with width 0.5 sums to 0.5 and gets item_space.
                    val right =
                        if (area.getX(portrait) + area.getWidth(portrait) < 0.99) padding else oldRight
                    view.setPadding(left, top, right, bottom)
                }
            }
        } else {
            for (i in 0 until viewCount) {
                val view = itemViewHolders[i].view
                val area = template.getAreas(portrait)[i]
                val item = items[i]
                if (FlipboardManager.instance.isFreeFormLayout() && (item.getType() == null || item.isImage)) {
                    view.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.getType() == null || item.isImage) {
                        view.setPadding(0, 0, 0, 0)
                    }
                } else if (item.isVideo && FlipboardManager.instance.isFreeFormLayout() || item.isSection || item.isAudio) {
                    view.setPadding(0, 0, 0, 0)
                } else {
                    // Outer edges (x == 0, or x + width == 1.0) get aroundItem and inner edges
                    // betweenItems, with top and bottom always betweenItems; example: a left
                    // column at x 0, width 0.5 gets aroundItem on the left and betweenItems on the
                    // right.
                    view.setPadding(
                        if (area.getX(portrait) == 0f) aroundItem else betweenItems,
                        betweenItems,
                        if (area.getX(portrait) + area.getWidth(portrait) == 1.0f) aroundItem else betweenItems,
                        betweenItems
                    )
                }
            }
            // On a full-bleed page whose first item is typed and not a post, the first view loses
            // all padding, overriding the loop above.
            if (fullBleed && items.isNotEmpty()
                && items[0].getType() != null && !items[0].isPost
            ) {
                val viewToPad = itemViewHolders[0].view
                viewToPad.setPadding(0, 0, 0, 0)
            }
            // Runs last, so it overrides any padding set above on the first view.
            if (fullMargin) {
                val viewToPad = itemViewHolders[0].view
                viewToPad.setPadding(0, viewToPad.paddingTop, 0, 0)
            }
        }
    }

    /**
     * When false, setActive skips building itemsOnPage and the view and ad-flag tracking.
     */
    open fun canRenderItems(): Boolean {
        return true
    }

    /**
     * Creates a new session only when the group has verification data; otherwise
     * openMeasurementSession keeps its current value.
     */
    fun refreshOpenMeasurement() {
        group.openMeasurementVerification?.let { verification ->
            openMeasurementSession = NativeAdSession.create(
                this,
                context,
                verification
            )
        }
    }

    /**
     * Draws the page and then the scrubber at the flipping container's page index; the parent must be a
     * FlippingContainer or the cast throws.
     */
    override fun drawForFlip(canvas: Canvas, pageTop: Int) {
        draw(canvas)

        val flippingContainer = parent as FlippingContainer
        scrubber?.drawForPage(canvas, flippingContainer.pageIndex)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (scorePaint != null && layouts.isEnabled) {
            drawScores(canvas, scorePaint)
        }
    }

    /**
     * Returns its argument; the item and ad-flag tracking below runs only when the page becomes
     * active and can render items.
     */
    override fun setActive(active: Boolean): Boolean {
        adVisibilityTracker.setPageActive(active)
        if (active && canRenderItems()) {
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                // A "list" item contributes the items it refers to instead of itself, so
                // itemsOnPage can differ in length from items.
                if (item.isType("list")) {
                    item.referredByItems?.let { itemsOnPage.addAll(it) }
                } else {
                    itemsOnPage.add(item)
                }
            }

            // zip stops at the shorter list, so holders and items are paired only up to the
            // smaller count; the pairs reach trackItemViews on the main thread.
            Observable.just(itemViewHolders.zip(itemsOnPage)).subscribeOnMainThread()
                .doOnNext { list -> trackItemViews(list) }
                .subscribe(ObserverAdapter())

            // Track flint ad flags
            val adDisplays = mutableListOf<String>()
            for (nextItem in itemsOnPage) {
                // The item's own display metric is used, else that of the item it refers to; an
                // item with neither adds no flag.
                val display = nextItem.metricValues?.display
                    ?: nextItem.refersTo?.metricValues?.display
                if (display != null) {
                    adDisplays.add(display)
                }
            }
            for (display in adDisplays) {
                FeedAdManager.logAdMetricFlag(display, null, false, false)
            }
        }

        // Pagebox usage is submitted on every activation of a page that uses a pagebox.
        if (active && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return active
    }

    /**
     * Cleanup work that happens when a page exits the screen
     */
    override fun onPageExit(viewDuration: Long) {
        // Ad pages skip this report; other pages report the flint ad's viewed metric with the view
        // duration, the number of items on the page and the ad events counted since
        // startListening.
        if (group.pageType != Group.PageType.AD) {
            group.franchiseMeta?.item?.flintAd?.metricValues?.viewed?.let {
                FeedAdManager.logAdMetricWithCount(
                    it,
                    viewDuration,
                    itemsOnPage.size,
                    flintAdEventCount.get(),
                    false
                )
            }
        }
        // Stops counting ad events; the next startListening subscribes again.
        loadSubscription?.dispose()
        loadSubscription = null
        // The session is released, and refreshOpenMeasurement creates a fresh one when
        // verification data exists, so the next startListening can track again.
        openMeasurementSession?.release()
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()
        refreshOpenMeasurement()
    }

    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        // The section header is drawn last, the divider view right before it.
        return when (getChildAt(index)) {
            is SectionHeaderView -> childCount - 1
            is SectionPageDividerView -> if (!group.hideHeader) childCount - 2 else childCount - 1
            else -> index - 1
        }
    }

    override fun getCurrentPage(): Int = 0

    open fun getPageCount(): Int = 0

    override fun getView(): BaseSectionView = this

    /**
     * Accepts holders up to the template's item count and logs and drops any extra; when the last
     * one arrives, the divider view gets its content, or is hidden on section tile pages.
     */
    fun addItemViewHolder(viewHolder: FeedItemView) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (FlipLog.MAIN.isEnabled) {
                Log.w(
                    FlipLog.defaultTag(),
                    "Too many items added to page, max allowed: " + template.numberOfItems
                )
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (sectionTilePage.not()) {
                itemsView.setContent(template, items, itemViewHolders, fullBleed)
            } else {
                itemsView.visibility = GONE
            }
            // Moves the header to the last child index, after all item views.
            headerView?.let { bringChildToFront(it) }
        }
    }

    /**
     * Resets the count and counts bus events whose ad is the same instance (===) as the flintAd of
     * group.items.firstOrNull(); then logs an impression for the franchise flint ad only if it has a
     * custom template ad, and starts the open-measurement session if one exists.
     */
    override fun startListening() {
        flintAdEventCount.set(0)
        // The subscription is kept so onPageExit can dispose it.
        loadSubscription = FeedAdManager.adEventBus.events()
            .doOnNext { ad ->
                if (ad === group.items.firstOrNull()?.flintAd) {
                    flintAdEventCount.incrementAndGet()
                }
            }
            .subscribe()

        group.franchiseMeta?.item?.flintAd?.let { ad ->
            if (ad.item.dfpNativeCustomTemplateAd != null) {
                FeedAdManager.logImpression(
                    ad.impressionValue, FeedAdManager.AdEvent2.IMPRESSION,
                    ad.impression_tracking_urls, ad, this
                )
            }
        }
        openMeasurementSession?.apply {
            close()
            start()
        }
    }

    /**
     * Subscribes to the item-flag, feedback, following, section and global section buses: hidden
     * items and muted-source items become placeholders, unmuting restores items from that domain,
     * and follow or item updates refresh the header toolbar.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val userSession = FlipboardManager.instance.userSession
        userSession.itemFlagBus.events()
            .bindTo(this)
            .subscribe { event ->
                if (event is UserSession.HiddenItemEvent) {
                    flagItem(event.item, event.labelResId)
                } else if (event is UserSession.SourceMutedEvent) {
                    // Flags every item of the group that the section now counts as from a muted
                    // source, each with the event's message.
                    group.items.filter { section.isFromMutedSource(it) }.forEach { flagItem(it, event.labelResId) }
                }
            }

        userSession.feedbackBus.events()
            .bindTo(this)
            .subscribe { reasonEvent ->
                if (reasonEvent.reason == UserSession.FeedbackReason.UNMUTED_SOURCE) {
                    val domain = reasonEvent.item.getSourceDomain()
                    if (domain != null) {
                        refreshItemsForDomain(domain)
                    }
                }
            }

        UserSession.followingBus.events()
            .filter { it is FollowingChangedEvent }
            .map { it as FollowingChangedEvent }
            .bindTo(this)
            .observeOnMainThread()
            .doOnNext { followingChangedEvent ->
                if (section.remoteId == followingChangedEvent.section.remoteId) {
                    updateToolbarFollow(headerView?.toolbar, section)
                }
            }
            .subscribe(ObserverAdapter())

        section.eventBus.events()
            .bindTo(this)
            .filter { it is Section.FeedUpdate.Items }
            .observeOnMainThread()
            .subscribe {
                val title =
                    headerView?.toolbar?.titleView?.findViewById<TextView>(R.id.header_title)
                // The title is changed only while visible and only when it differs from the
                // section title.
                if (title != null && title.visibility == View.VISIBLE && title.text != section.title) {
                    title.text = section.title
                }
                updateToolbarFollow(headerView?.toolbar, section)
            }

        Section.globalEventBus.events()
            .bindTo(this)
            .filter { event -> event.section == section && event is Section.SectionEvent.Saved }
            .observeOnMainThread()
            .subscribe {
                // Report-user visibility is evaluated again from the saved section.
                headerView?.toolbar?.setMenuItemVisibility(R.id.section_report_user, reportUserVisibility)
            }
    }

    /**
     * Subtracts the scrubber and visible header heights as onMeasure does, so area fractions map
     * to the same pixel sizes the items were measured with.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l

        var availableHeight = b - t

        scrubber?.let {
            availableHeight -= it.measuredChildHeight
        }

        val headerHeight = headerView?.takeIf { it.visibility != GONE }?.measuredHeight ?: 0
        availableHeight -= headerHeight

        val viewCount = itemViewHolders.size

        for (i in 0 until viewCount) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(isWideLayout)[i]
            val x = (area.getX(isWideLayout) * width).toInt()
            // Items sit below the header, except full-bleed items at the top, which start at 0
            // under it; example: area y 0.5, availableHeight 800 and header 100 give y = 500.
            val y =
                if (fullBleed && area.getY(isWideLayout) == 0.0f) 0 else (area.getY(isWideLayout) * availableHeight).toInt() + headerHeight
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        headerView?.takeIf { it.visibility != GONE }?.let {
            it.layout(0, 0, width, it.measuredHeight)
        }
        // The divider view covers the whole page from the top-left corner, as it was measured with
        // the full height.
        itemsView.layout(0, 0, itemsView.measuredWidth, itemsView.measuredHeight)
    }

    /**
     * Measures the scrubber, then the header at unspecified height, then the items in the
     * remaining height, then a second pass for image-right posts; the view always takes the full
     * given width and height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val defaultHeight = MeasureSpec.getSize(heightMeasureSpec)
        var height = defaultHeight
        scrubber?.let {
            // The scrubber is measured only while its measured height is still 0, so later passes
            // reuse that result.
            if (it.measuredHeight == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            height = defaultHeight - it.measuredChildHeight
        }
        val headerHeight = headerView?.takeIf { it.visibility != GONE }?.let {
            val headerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val headerHeightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.UNSPECIFIED)
            it.measure(headerWidthMeasureSpec, headerHeightMeasureSpec)
            it.measuredHeight
        } ?: 0

        height -= headerHeight

        // True when the item area is taller than it is wide.
        isWideLayout = width < height
        measureItems(width, height, itemViewHolders, 0)

        // After the first pass each image-right post has its own image width; these are summed to
        // average them.
        var imageRightWidths = 0
        var imageRightCount = 0
        for (i in 0 until itemViewHolders.size) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(isWideLayout)[i]
            if (isImageRightLayout(items[i], area, view)) {
                imageRightWidths += (view as PostItemPhone).commonImageWidth
                imageRightCount++
            }
        }

        // Image-right posts share their average image width
        if (imageRightCount > 1) {
            // Example: widths 300 and 360 give 330 for both, with integer division truncating;
            // with one or no image-right post the first pass stands.
            measureItems(width, height, itemViewHolders, imageRightWidths / imageRightCount)
        }

        itemsView.setSubViewsOrientation(isWideLayout)
        // The divider view spans the full height, including the scrubber and header.
        itemsView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, defaultHeight)
    }

    /**
     * Does nothing without a header. Full-title, cover, franchise and plain pages without a topic
     * parent build a toolbar, reused from toolbarPool when one with the same inverted state is
     * found, else inflated with its menu set up; menu items, title or masthead, divider and follow
     * state are then set and the toolbar is handed to the header.
     */
    fun updateHeader(
        mastheadClickListener: View.OnClickListener,
        onMenuItemClickListener: Toolbar.OnMenuItemClickListener?,
        onUpClickListener: View.OnClickListener,
        isFreeForm: Boolean,
        canShowFollow: Boolean,
        toolbarPool: ReusablePool<Toolbar>?,
        sectionLinks: List<ValidSectionLink>?,
        stateProvider: TopicSpacePage.ParcelableState?,
        sectionSwitchAction: ((ValidSectionLink) -> Unit)?
    ) {
        val headerView = headerView ?: return

        // The divider is hidden when forced, or on an image page that is not full bleed.
        var hideDivider = alwaysHideSeperator || !fullBleed && imagePage

        // inverted mode
        var invertedMode = inverted || fullBleed && !hasFullBleedHeader

        val shouldCreateNewToolbar: Boolean
        when {
            magazineCover -> shouldCreateNewToolbar = false
            headerOnlyMode -> {
                headerView.addSectionInfo(section, parentSection, navFrom, sectionLinks, stateProvider, sectionSwitchAction)
                shouldCreateNewToolbar = false
            }
            fullTitleMode -> {
                headerView.addProfileHeader(section)
                shouldCreateNewToolbar = true
            }
            coverMode -> {
                headerView.addFollowBar(section)
                invertedMode = true
                shouldCreateNewToolbar = true
            }
            // A franchise title outranks the plain header and forces a non-inverted toolbar with
            // no divider.
            !group.franchiseMeta?.title.isNullOrBlank() -> {
                headerView.addFranchiseBar(section, group.franchiseMeta)
                invertedMode = false
                hideDivider = true
                shouldCreateNewToolbar = true
            }
            else -> {
                if (invertedMode && !hasFullBleedHeader && useDefaultBackground) {
                    headerView.setBackgroundResource(R.drawable.top_text_gradient)
                }
                // Sub-sections of a topic show a title built from the topic and the matching link
                // instead of a toolbar; tapping it opens a FastSectionSwitcher.
                if (sectionLinks != null && parentSection != null && parentSection.isTopic()) {
                    val parentTitle = parentSection.title
                    val sectionLink = sectionLinks.firstOrNull { it.remoteId == section.remoteId }?.title
                    // Example: parent "Travel" with link "Food" gives "Travel:\nFood"; with no
                    // matching link, or one equal to the parent title, only the parent title is
                    // used.
                    var newTitle: CharSequence? = if (sectionLink != null && sectionLink != parentTitle) {
                        "$parentTitle:\n$sectionLink"
                    } else {
                        parentTitle
                    }

                    if (parentSection.isTopic()) {
                        newTitle = newTitle?.toHeaderText()
                    }

                    val primaryColor = if (invertedMode) {
                        context.getColorCompat(R.color.white)
                    } else {
                        context.getAttrColor(R.attr.textPrimary)
                    }
                    headerView.showTopicBar(
                        newTitle,
                        primaryColor,
                        onUpClickListener
                    ) {
                        FastSectionSwitcher(
                            getActivity(this), section, parentSection, sectionLinks, sectionSwitchAction
                        ).show()
                    }
                    shouldCreateNewToolbar = false
                } else {
                    shouldCreateNewToolbar = true
                }
            }
        }

        // Only create the toolbar if we chose above to create one
        if (shouldCreateNewToolbar) {
            val userSession = FlipboardManager.instance.userSession

            // attempt to find an old toolbar of the appropriate color from the pool to avoid allocation
            var oldToolbar: FLToolbar? = null
            if (toolbarPool != null) {
                // A pooled toolbar is used only if its inverted state matches invertedMode; a
                // found one is removed from the pool.
                val foundIndex = toolbarPool.views.indexOfFirst { it is FLToolbar && it.isInverted() == invertedMode }
                if (foundIndex >= 0) {
                    oldToolbar = toolbarPool.views.removeAt(foundIndex) as FLToolbar
                }
            }

            // A pooled toolbar that still has a parent is logged and not used; a new one is
            // inflated instead.
            if (oldToolbar != null && oldToolbar.parent != null) {
                logException(
                    IllegalStateException("Somehow the toolbar already had a parent"),
                    "Type of parent is : ${oldToolbar.parent.javaClass.kotlin}"
                )
            }

            val toolbar: FLToolbar
            if (oldToolbar == null || oldToolbar.parent != null) {
                val layoutId = if (invertedMode) R.layout.toolbar_inverted else R.layout.toolbar_regular
                // Inflated with this view supplying layout params but not attached, since
                // attachToRoot is false.
                toolbar = LayoutInflater.from(context).inflate(layoutId, this, false) as FLToolbar
                if (onMenuItemClickListener != null) {
                    toolbar.addOnMenuItemClickListener(onMenuItemClickListener)
                }
                toolbar.inflateMenu(R.menu.section_screen)
                // The to-top item is hidden on the first page of the feed.
                toolbar.setMenuItemVisibility(R.id.section_to_top, !firstPageInFeed)
                toolbar.setMenuItemVisibility(R.id.section_flip_into, section.isFlipIntoBlocked().not())
                val manager = FlipboardManager.instance
                toolbar.setMenuItemVisibility(R.id.section_open_search, manager.isSearchEnabled())
                toolbar.setMenuItemVisibility(R.id.section_report_user, reportUserVisibility)
                toolbar.setCustomTitleView(R.layout.section_title_view)
                toolbar.setupForSection(section)
                toolbar.setMenuItemVisibility(
                    R.id.section_block_user_toggle,
                    section.isUserProfile() && section.profileUserId != null && !section.isOwnProfile()
                )

                val blockToggleItem = R.id.section_block_user_toggle
                val blockToggleText = context.getString(
                    if (section.isBlocked()) R.string.unblock_user_with_name else R.string.block_user_with_name,
                    section.title
                )
                toolbar.setMenuItemTitle(blockToggleItem, blockToggleText)
                toolbar.configureMenu(true, isFreeForm, null)
                // The prominence-override item shows the current density label unless the page is
                // free-form or the manager hides it.
                if (!isFreeForm && !manager.isProminenceOverrideHidden()) {
                    val overrideProminence = SettingsDensityActivity.getOverrideLabel(section.itemProminenceOverride, true)
                    val prominenceText =
                        mgr.appContext.getString(R.string.prominence_override_density_display) + ": " + overrideProminence
                    toolbar.setMenuItemTitle(R.id.section_item_prominence_override, prominenceText)
                } else {
                    toolbar.setMenuItemVisibility(R.id.section_item_prominence_override, false)
                }
            } else {
                toolbar = oldToolbar
            }

            // Cover mode is set or cleared on every build, since a pooled toolbar may carry it
            // from another page.
            if (coverMode) {
                toolbar.setupCoverMode(section, navFrom)
            } else {
                toolbar.clearCoverMode()
            }

            isSelreDex = group.items.firstOrNull()?.isSelreDex == true

            val showShareButton = section.isShareable() || coverMode || section.isUserProfile() || section.isTopic()
            toolbar.setMenuActionVisibility(R.id.section_share_button, showShareButton, 0)

            val shareMenuItem = toolbar.menu.findItem(R.id.section_share_button)
            // A menu item's action view does not trigger the menu listener itself, so its clicks
            // are forwarded to menuClickListener.
            shareMenuItem.actionView?.setOnClickListener { menuClickListener.onMenuItemClick(shareMenuItem) }

            val isSharableAuthorSection = section.isMagazine() && section.isAuthor(mgr.userSession)

            toolbar.addOnMenuItemClickListener(menuClickListener)

            // Removing oneself as contributor is offered only on section-cover pages, and never to
            // the magazine's author.
            val isRemovableContributor = !isSharableAuthorSection && mgr.userSession.isContributorOf(section)
            toolbar.setMenuItemVisibility(R.id.section_remove_self_as_contributor, isSelreDex && isRemovableContributor)
            toolbar.setMenuActionVisibility(R.id.section_create_flip, section.canCreateFlip(userSession), 2)

            val isMuteablePerson = fullTitleMode && section.meta.profileSectionLink != null
            toolbar.setMenuItemVisibility(R.id.section_mute_user, isMuteablePerson)

            val toolbarTitle = toolbar.titleView
            if (toolbarTitle != null) {
                // Visibility follows titleHidden from hideTitle.
                toolbarTitle.visibility = if (titleHidden) View.GONE else View.VISIBLE

                if (!isFreeForm) {
                    toolbarTitle.setOnClickListener(mastheadClickListener)
                    val titleTextView = toolbarTitle.findViewById<View>(R.id.header_title) as FLTextIntf

                    val meta = section.meta
                    val masthead: Image? = if (invertedMode) meta.mastheadLogoLight else meta.mastheadLogoDark
                    // A masthead logo matching the inverted state replaces the text title when its
                    // URL is valid; otherwise the section title is shown in white or the theme's
                    // primary text color.
                    if (masthead != null && masthead.hasValidUrl()) {
                        toolbarTitle.findViewById<FLMediaView>(R.id.header_title_image).apply {
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                            ImageLoader.with(toolbarTitle.context).load(masthead).fit().into(this)
                            visibility = View.VISIBLE
                        }
                        titleTextView.setVisibility(View.GONE)
                    } else {
                        titleTextView.setText(section.title)
                        titleTextView.setTextColor(
                            if (invertedMode) toolbarTitle.context.getColorCompat(R.color.text_white)
                            else toolbarTitle.context.getAttrColor(R.attr.textPrimary)
                        )
                    }

                    // The drop arrow forwards taps to the title, so both lead to the masthead
                    // click listener.
                    toolbarTitle.findViewById<ImageView>(R.id.header_drop_arrow).apply {
                        if (section.isTitleMenuHidden()) {
                            visibility = View.GONE
                        } else {
                            colorFilter = ColorUtils.getTintFilter(
                                if (invertedMode) Color.WHITE else toolbarTitle.context.getAttrColor(R.attr.buttonDefault)
                            )
                            setOnClickListener {
                                toolbarTitle.performClick()
                            }
                        }
                    }
                }
            }

            toolbar.setDividerEnabled(!hideDivider)
            // Follow is allowed on non-free-form pages, or in full-title mode on free-form ones,
            // and never on section covers.
            val followAllowedForLayout = !isFreeForm || fullTitleMode
            followEnabled = canShowFollow && followAllowedForLayout && section.canFollow() && !isSelreDex
            updateToolbarFollow(toolbar, section)
            headerView.setToolbar(toolbar)
        }
    }

    fun setAudioPage(audioPage: Boolean) {
        this.audioPage = audioPage
    }

    open fun setCurrentPage(value: Int) {}

    fun setFirstPageInFeed(firstPageInFeed: Boolean) {
        this.firstPageInFeed = firstPageInFeed
    }

    /**
     * Enables inverted mode on all headers
     *
     * @param color the color of the page background
     */
    fun setHeaderBackground(color: Int) {
        // Unlike setInverted, the background is the caller's color and the inverted flag is always
        // set.
        inverted = true
        useDefaultBackground = false
        setBackgroundColor(color)
    }

    fun setImagePage(imagePage: Boolean) {
        this.imagePage = imagePage
    }

    /** Marks the page as one that shows a magazine cover. */
    fun setSelreDex() {
        isSelreDex = true
    }

    fun setMagazineCoverPage(magazineCover: Boolean) {
        this.magazineCover = magazineCover
    }

    open fun setNextViewIndex(index: Int) {}

    fun setSectionTilePage(sectionTilePage: Boolean) {
        this.sectionTilePage = sectionTilePage
    }

    fun setVideoPage(videoPage: Boolean) {
        this.videoPage = videoPage
    }

    /**
     * Binds each item to the holder at the same index and logs a mismatch for each item past the
     * last holder; then pads with the image-page margin on image, video or audio pages, else with
     * between and around spacing, and refreshes the open-measurement session.
     */
    fun refreshItems() {
        val itemCount = items.size
        val viewCount = itemViewHolders.size
        for (i in 0 until itemCount) {
            val item = items[i]
            if (i < viewCount) {
                val itemViewHolder = itemViewHolders[i]
                itemViewHolder.bind(parentSection, section, item)
                // Pagebox holders also receive the group's pagebox after binding.
                if (itemViewHolder is PageboxView) {
                    itemViewHolder.setPagebox(group.pagebox)
                }
            } else {
                logException(
                    IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                    "${items.toListString()}\n\n" +
                            "number of items = $itemCount\n" +
                            "number of itemViewHolders = $viewCount"
                )
            }
        }

        if (!imagePage && !videoPage && !audioPage) {
            val betweenItems = resources.getDimensionPixelSize(R.dimen.section_item_between)
            val aroundItem = resources.getDimensionPixelSize(R.dimen.section_item_outside)
            applyItemPadding(betweenItems, aroundItem)
        } else {
            applyItemPadding(
                resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin),
                resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin)
            )
        }
        refreshOpenMeasurement()
    }

    // Debugging output of the layout score of each item
    protected open fun drawScores(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }

        val width = canvas.width
        // Subtracts the action bar height so scores use the page area below the toolbar.
        val height = canvas.height - resources.getDimensionPixelSize(R.dimen.action_bar_height)
        for (i in template.getAreas(isWideLayout).indices) {
            // Stops at the holder count when the template has more areas than holders.
            if (i >= itemViewHolders.size) {
                break
            }
            val subView = itemViewHolders[i].view
            val builder = StringBuilder()
            canvas.drawText(
                "Score: "
                        + Group.scoreItem(
                    width,
                    height,
                    template.getAreas(isWideLayout)[i],
                    section,
                    items[i],
                    isWideLayout,
                    builder
                )
                        + " why: "
                        + builder,
                subView.x + 50,
                subView.y + subView.height / 2,
                textPaint
            )
        }
    }

    /**
     * Can run before a toolbar exists, in which case updateHeader applies titleHidden when it
     * builds one; it also forces the divider off.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.titleView?.visibility = View.GONE
        alwaysHideSeperator = true
    }
}
