/*
 * Feeds a ViewPager with a row of pages: a cover-stories section first, one page per section given
 * to setSections, and a board-creation page last. Each page is a CarouselPage; section pages get a
 * TopicSpacePage holder built in instantiateItem and torn down in destroyItem. When setSections
 * rebuilds the list, getItemPosition moves live holders onto the new CarouselPage objects so
 * existing views survive a reorder. The same adapter answers SlidingTitleLayout for titles, logos
 * and disabled state, and as page-change listener it tracks the current position and drives the
 * title and board-creation transition. Section refreshes wait in refreshPending until a non-empty
 * section list has arrived, and section holders are destroyed when the activity is destroyed.
 */
package flipboard.gui.board

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.ads2.CrashlyticsLogger
import app.ads2.SectionStateStore
import app.experiments.SearchMoreTopicsOverrides
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.util2.AndroidUtils
import ads.FeedPageActions
import lifecycle.LifecycleEvent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ViewBindings
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserTitlesUpdate
import flipboard.space.TopicSpacePage
import flipboard.util.FlipLog
import rx.bindTo
import app.ngl.FeatureSwitches
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * onScrollPositionChanged receives the scroll progress into the last page, from 0 to 1.
 * onFlipOpenStateChanged is handed to every TopicSpacePage and is also called with false when the
 * current section page is destroyed.
 */
internal class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionStateStore,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private var onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onFlipOpenStateChanged: (isOpen: Boolean) -> Unit,
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.Elements {
    /**
     * The two dimensions are summed into the topOffset of each TopicSpacePage, so feed content
     * starts below the header and the title bar.
     */
    private val headerBottomMargin = ViewBindings.dimenProperty(activity, R.dimen.home_carousel_header_bottom_margin)
    private val headerBottomMarginPx
        get() = headerBottomMargin.value
    private val titleBarHeight = ViewBindings.dimenProperty(activity, R.dimen.home_carousel_title_bar_height)
    private val titleBarHeightPx
        get() = titleBarHeight.value
    /**
     * Read by onPageScrolled to animate the creation page, and cleared by destroyItem.
     */
    private var currentPage: CreateBoardPageView? = null // Set while the board creation page is instantiated
    private var pages: List<CarouselPage> = listOf()
    private var sectionIds: List<String> = listOf()
    private var currentPosition: Int = 0
    /**
     * A pair of page position and saved bundle, consumed once by instantiateItem for the page at
     * that position.
     */
    private var pendingRestoreState: Pair<Int, Bundle?>? = null
    private var sectionsLoaded = false // Set to true once first non empty list of favorites was set
    /**
     * Set by refreshIfLoaded while no non-empty section list has been set yet.
     */
    private var refreshPending = false
    /**
     * The last value passed to setFlipOpen, applied to the current section page when that page is
     * created.
     */
    private var flipOpen = false

    /**
     * setSections(listOf()) still yields two pages, cover stories and the creation page, so the
     * pager never starts empty. An offscreenPageLimit of 2 keeps two pages on each side of the
     * current one instantiated.
     */
    init {
        slidingTitleLayout.setPager(viewPager)
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        setSections(listOf())
        // Refresh the titles when a shown section's title changes, at most every 200 ms.
        UserSession.sectionEvents
            .filter { it is UserTitlesUpdate && sectionIds.isNotEmpty() }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { _ ->
                slidingTitleLayout.setElements(this)
            }
            .bindTo(activity)
            .subscribe()

        // The chain is subscribed only for its side effect of destroying every section holder on
        // DESTROY.
        activity.lifecycleObservable()
            .filter { it == LifecycleEvent.DESTROY }
            .doOnNext { _ -> destroyPages() }
            .ignoreElements()
            .subscribe()
    }

    override fun getCount() = pages.size

    fun getPageCount(): Int = count

    /**
     * setSections always appends the creation page last, so this is its index; after init there
     * are at least two pages, so it is at least 1.
     */
    val lastPosition: Int
        get() = count - 1

    fun getCurrentPage() = currentPage

    fun getCurrentPosition() = currentPosition

    /**
     * Yields null when the current page is the creation page or its holder has not been created
     * yet.
     */
    fun getCurrentFeedItems(): List<FeedItem>? = currentPosition
        .let { getPageViewAt(it)?.getFeedItems() }

    fun getPageType(position: Int): String = when (pages[position]) {
        is CarouselPage.CreatorItem -> "home_carousel_board_creation"
        is CarouselPage.SectionCarouselPage -> "home_carousel_section"
    }

    /**
     * Linear search with matchesRemoteId. With pages [cover, A, B, creator], searching for B
     * returns 2. The -2 returned on a miss equals PagerAdapter.POSITION_NONE, which
     * getItemPosition compares against directly.
     */
    fun indexOfSection(
        sectionId: String,
        logErrorIfNotFound: Boolean = true,
    ): Int {
        pages.forEachIndexed { index, boardItem ->
            if (boardItem is CarouselPage.SectionCarouselPage) {
                if (boardItem.section.matchesRemoteId(sectionId)) return index
            }
        }
        if (logErrorIfNotFound) {
            // Both the adapter's pages and the model's favorites are logged so a mismatch between
            // them can be seen.
            val exception = RuntimeException("Section not found in Home Carousel")
            val currentSectionIds = pages
            val currentSectionIdsInModel = FavoritesManager.favorites
            CrashlyticsLogger.logException(
                exception,
                "Looking for section: $sectionId,\nCurrent pages in adapter: $currentSectionIds,\nCurrent pages in model: $currentSectionIdsInModel",
            )
        }
        return -2
    }

    fun getSectionAt(position: Int): Section? = (pages[position] as? CarouselPage.SectionCarouselPage)?.section

    /**
     * getOrNull turns an out-of-range index into null instead of an exception.
     */
    fun getPageViewAt(index: Int): FeedPageActions? = pages.getOrNull(index)
        ?.let { it as? CarouselPage.SectionCarouselPage }
        ?.holder

    override fun getTitle(position: Int): CharSequence = getPageTitle(position)

    /**
     * The creation title depends on topic locale and the more-topics experiment. A Today dynamic
     * section shows its author name or a fixed title; other sections are uppercased in the default
     * locale, with an ellipsis when the title is null.
     */
    override fun getPageTitle(position: Int): CharSequence = when (val boardItem = pages[position]) {
        is CarouselPage.CreatorItem -> FlipboardManager.instance.let {
            it.appContext.getString(
                if (it.isTopicLocale && SearchMoreTopicsOverrides.isMoreTopicsSearchAltEnabled) {
                    R.string.find_your_passion_title_more_topics
                } else if (it.isTopicLocale) {
                    R.string.find_your_passion_title
                } else {
                    R.string.find_your_passion_title_intl
                },
            )
        }

        is CarouselPage.SectionCarouselPage -> when {
            boardItem.section.isTodayDynamic ->
                boardItem.section.getAuthorName()
                    ?: FlipboardManager.instance.appContext.getString(R.string.today_feed_title)

            else -> boardItem.section.title?.uppercase(Locale.getDefault()) ?: "…"
        }
    }

    /**
     * Every returned object is the root view itself, matched by identity in isViewFromObject. The
     * view's tag holds the CarouselPage so destroyItem and getItemPosition can map it back.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val boardItem = pages[position]
        val view = when (boardItem) {
            is CarouselPage.CreatorItem -> {
                val createBoardPageView = CreateBoardPageView(
                    activity,
                    onCreateBoardClickListener,
                )
                FrameLayout(container.context).also { frameLayout ->
                    frameLayout.tag = boardItem
                    frameLayout.addView(createBoardPageView.root)
                    container.addView(frameLayout)
                    currentPage = createBoardPageView
                }
            }

            is CarouselPage.SectionCarouselPage -> {
                // The saved bundle is used only when its position matches this page, and the
                // pending state is cleared so it is applied at most once; otherwise onCreate
                // receives null.
                val restoreState = pendingRestoreState.takeIf { it?.first == position }
                    ?.also { pendingRestoreState = null }?.second
                val topicPage = TopicSpacePage(
                    activity,
                    model,
                    boardItem.section,
                    "home_carousel",
                    launchedFromOtherApp = false,
                    isInHomeCarousel = true,
                    topOffset = headerBottomMarginPx + titleBarHeightPx,
                    enabledpadPageFlipOnFirstPage = false,
                    onFlipOpenStateChanged = onFlipOpenStateChanged,
                ).apply { onCreate(restoreState) }
                // Storing the holder lets getPageViewAt, reloadChangedSections and destroyPages
                // reach the live page.
                boardItem.holder = topicPage
                topicPage.rootView.tag = boardItem
                container.addView(topicPage.rootView)
                // Only the page at currentPosition gets the flip-open state here; pages created
                // off-screen are not updated by this step.
                topicPage.rootView.also { _ ->
                    if (position == currentPosition) {
                        topicPage.setLoadingState(flipOpen, false)
                    }
                }
            }
        }.also {
            logDebug { "[instantiateItem] $boardItem : NEW (added at $position)" }
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as View).run {
            clearAnimation()
            container.removeView(this)
            val boardItem = tag
            logDebug { "[destroyItem] $boardItem : DESTROYED (was at $position)" }
            // Uses the tag set in instantiateItem to decide whether to drop the creation page or
            // tear down a section holder.
            when (boardItem) {
                is CarouselPage.CreatorItem -> currentPage = null
                is CarouselPage.SectionCarouselPage -> {
                    // boardItem.index is kept current by getItemPosition, so this tests the page's
                    // latest position.
                    if (boardItem.index == currentPosition) {
                        onFlipOpenStateChanged.invoke(false)
                        // The current page is gone, so the flip view is cleared.
                        activity.setFlipView(null)
                    }
                    // Clearing the holder makes getPageViewAt return null and makes
                    // getItemPosition ask for a new view.
                    boardItem.holder
                        ?.onDestroy()
                    // To signify that the holder isn't available.
                    boardItem.holder = null
                }
            }
            // Drops views still animating out so they do not linger in the container.
            container.clearDisappearingChildren()
        }
    }

    /**
     * The ViewPager calls this for each live view after notifyDataSetChanged. POSITION_NONE (-2)
     * makes it destroy and rebuild the view, POSITION_UNCHANGED (-1) keeps it, and any other value
     * moves it to that index.
     */
    override fun getItemPosition(obj: Any): Int {
        val view = obj as View
        val boardItem = view.tag as CarouselPage
        var newIndex: Int = POSITION_NONE
        when (boardItem) {
            is CarouselPage.SectionCarouselPage -> {
                // Missing sections are expected here, when a favorite has been removed, so no
                // error is logged.
                val currentIndex = indexOfSection(boardItem.section.remoteId, false)
                val holder = boardItem.holder
                if (currentIndex == POSITION_NONE) {
                    logDebug { "[getItemPosition] $boardItem : REMOVED" }
                } else if (holder == null || holder.hasMore() != FeatureSwitches.isNglEnabled()) {
                    logDebug {
                        "[getItemPosition] $boardItem : REMOVED (disposing page view because NGL setting was modified)"
                    }
                    newIndex = POSITION_NONE
                } else {
                    newIndex = currentIndex
                    // Hand the existing holder over to the page now at this index.
                    val newBoardItem = pages[currentIndex] as CarouselPage.SectionCarouselPage
                    // setSections creates fresh CarouselPage objects, so the holder is copied onto
                    // the new one while the view's tag keeps the old one, whose index is then
                    // updated. If [A, B] becomes [B], the old B item at 2 maps to 1 and its holder
                    // moves to the new item at 1.
                    if (newBoardItem !== boardItem) {
                        newBoardItem.holder = boardItem.holder
                    }
                    if (boardItem.index != currentIndex) {
                        logDebug { "[getItemPosition] $boardItem : ${boardItem.index} -> $currentIndex" }
                        boardItem.index = currentIndex
                    } else {
                        logDebug { "[getItemPosition] $boardItem : UNCHANGED" }
                        newIndex = POSITION_UNCHANGED
                    }
                }
            }

            is CarouselPage.CreatorItem -> {
                // The creation page always moves to the last index.
                newIndex = lastPosition
                if (boardItem.index != newIndex) {
                    logDebug { "[getItemPosition] $boardItem : ${boardItem.index} -> $newIndex" }
                    boardItem.index = newIndex
                } else {
                    logDebug { "[getItemPosition] $boardItem : UNCHANGED" }
                    newIndex = POSITION_UNCHANGED
                }
            }
        }
        return newIndex
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    /**
     * pos is the fractional scroll position and offset is the page before the last. With 4 pages,
     * offset is 2; halfway from page 2 to page 3, pos is 2.5 and scrollProgress is 0.5. On earlier
     * pages it stays 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val pos: Float = position + positionOffset
        val offset: Float = lastPosition - 1F
        val scrollProgress: Float = if (pos > offset) pos - offset else 0F
        // We need to animate position/translation/alpha of current title
        slidingTitleLayout.setScrollProgress(
            fraction = scrollProgress,
            fromScale = currentPage?.textSizeRatio ?: 1F,
            translation = currentPage?.iconOffset ?: 0F,
        )
        onScrollPositionChanged.invoke(scrollProgress)

        // pos + 1 - lastPosition equals pos - offset, so this is scrollProgress clamped to the
        // range 0 to 1.
        val pagerProgress = (pos + 1 - lastPosition
            ).coerceIn(
                0F,
                1F,
            )
        currentPage?.updateTransition(pagerProgress)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Night mode picks the light masthead logo, and day mode the dark one.
     */
    override fun getImage(position: Int) = when (val boardItem = pages[position]) {
        is CarouselPage.SectionCarouselPage -> {
            if (AndroidUtils.isInNightMode(activity)) {
                boardItem.section.meta.mastheadLogoLight
            } else {
                boardItem.section.meta.mastheadLogoDark
            }
        }

        else -> {
            // The board creation page has no masthead logo.
            null
        }
    }

    /**
     * Section pages always use the light avatar, whatever the night mode.
     */
    override fun getSecondaryImage(position: Int) = when (val boardItem = pages[position]) {
        is CarouselPage.SectionCarouselPage -> boardItem.section.meta.mastHeadAvatarLight

        else -> null
    }

    fun isLastPage(pageIndex: Int) = pageIndex == lastPosition

    /**
     * Only the creation tab has a fixed width; it is also disabled in topic locales.
     */
    override fun isFixedWidth(position: Int) = isLastPage(position)

    override fun isDisabled(position: Int) =
        FlipboardManager.instance.isTopicLocale && isLastPage(position)

    /**
     * Refreshes the sections of the current pages that allow it and were last updated
     * more than 15 minutes ago.
     */
    private fun reloadChangedSections() {
        // Collects the sections of live holders whose canUndo is true and that were updated more
        // than 900,000 ms ago. A section updated 20 minutes ago, at 1,200,000 ms, qualifies.
        // Nothing is posted when none qualify; otherwise the refresh runs later through
        // viewPager.post.
        pages.asSequence()
            .mapNotNull { (it as? CarouselPage.SectionCarouselPage)?.holder }
            .filter { it.canUndo() }
            .mapNotNull { it.getSection() }
            .filter {
                // Only sections last updated more than 15 minutes ago are refreshed.
                val fifteenMinutesInMilliSeconds = 15 * 60 * 1000
                System.currentTimeMillis() - it.lastUpdateTime > fifteenMinutesInMilliSeconds
            }
            .toList()
            .takeUnless { it.isEmpty() }
            ?.let { sections ->
                viewPager.post {
                    FeedUpdater.refreshSections(
                        sections,
                        true,
                        false,
                    )
                }
            }
    }

    /**
     * Before any non-empty list has arrived, the refresh is deferred, and setSections runs it once
     * sections arrive.
     */
    fun refreshIfLoaded() {
        if (sectionsLoaded) {
            reloadChangedSections()
        } else {
            // No sections yet; refresh once a non empty list is set.
            refreshPending = true
        }
    }

    /**
     * The value is stored so a current page created later also gets it; only the page at
     * currentPosition is updated now.
     */
    fun setFlipOpen(value: Boolean) {
        flipOpen = value
        getPageViewAt(currentPosition)?.setLoadingState(value, false)
    }
    /**
     * Will fill a list of favorites to the carousel.
     */
    fun setSections(sectionList: List<Section>) {
        // For sections [A, B], positions run cover 0, A 1, B 2 and creator 3, so each page's index
        // matches its list slot.
        var position = 0
        logDebug { "[setFavorites] ${sectionList.map { it.title }}" }
        pages =
            ArrayList<CarouselPage>(sectionList.size + 3).apply {
                // Cover stories always come first.
                add(
                    CarouselPage.SectionCarouselPage(
                        position,
                        FlipboardManager.instance.currentUser.coverStories,
                    ),
                )

                sectionList.forEach { section ->
                    position++
                    add(CarouselPage.SectionCarouselPage(position, section))
                }
                // Excludes cover stories; the title-update stream ignores events while this is
                // empty.
                sectionIds = sectionList.map { it.remoteId }
                add(CarouselPage.CreatorItem(position + 1))
            }
        logDebug { "               -> $pages" }

        // Titles are rebuilt before the pager re-asks getItemPosition for each live view.
        slidingTitleLayout.setElements(this)
        notifyDataSetChanged()

        // An empty list neither marks sections as loaded nor clears a pending refresh.
        if (sectionList.isNotEmpty()) {
            if (refreshPending) {
                refreshPending = false
                reloadChangedSections()
            }
            sectionsLoaded = true
        }
    }

    /**
     * Must be called before the matching page is instantiated, since instantiateItem reads it.
     */
    fun setRestoreState(state: Pair<Int, Bundle?>?) {
        pendingRestoreState = state
    }

    /**
     * Holders are destroyed but not cleared from their pages.
     */
    fun destroyPages() {
        for (p in pages) {
            if (p is CarouselPage.SectionCarouselPage) {
                p.holder?.onDestroy()
            }
        }
    }

    /**
     * Inline with a lambda so the message is built only when logging is enabled. The tag is
     * FlipLog.tag alone for the main log, otherwise suffixed with this log's name.
     */
    private inline fun logDebug(message: () -> String) {
        val log = LOG
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, message())
        }
    }

    companion object {
        private val LOG = FlipLog.create("home_carousel")
    }
}
