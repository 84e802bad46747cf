/*
 * Shows one section as pages in a flip view: on tablets a horizontal flip view inside a scrubber
 * layout, on phones a bare vertical flip view. A SectionPager builds the page groups and pushes
 * them into a SectionViewAdapter through a callback. The constructor builds the views and the
 * paginator. onCreate then creates the adapter, restores saved state, adds the over-flip pages and
 * subscribes to event streams. setLoadingState switches the page between active and inactive,
 * which starts or stops section tracking, and onDestroy disposes every subscription. The tracking
 * flag, trackingStarted and navFrom are shared by those paths, so enter and view events always
 * alternate.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import community.GroupJoinPrompt
import app.compose.singletons.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.section.item.RoundUpItemView
import flipboard.home.SearchLauncher
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.ActivityCache
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.ServiceAccountPrompts
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import flipboard.util.FlipLog
import flipboard.util.SocialHelper
import flipboard.util.SocialHelper.ModerationHelper
import app.ads2.CrashlyticsLogger
import app.ads2.SnackbarHelper
import app.ads2.dismissIfShown
import app.ads2.findActivity
import lifecycle.LifecycleEvent
import ads.FeedPageActions
import app.ads2.IntentLauncher
import io.reactivex.rxjava3.disposables.Disposable
import app.util.ActivityTracker
import app.util.observeOnMainThread
import app.util.observeOnIoThread
import rx.bindTo
import app.settings.FeatureSettingsFragment
import app.usage.UsageEventFactory
import app.util2.AndroidUtils
import views.setViewActive
import java.util.concurrent.atomic.AtomicBoolean

/** Log of the section pages. */
private val sectionLog: FlipLog = FlipLog.getOrCreate("section")

/**
 * Shows a section in a flip view, with a page scrubber on tablets.
 */
class SectionPage(
    private val originalNavFrom: String,
    private val parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    private val showToolbar: Boolean,
    internal val section: Section,
    private val subsections: List<ValidSectionLink>? = null,
    private val subsectionsBarState: TopicSpacePage.ParcelableState? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val followButtonEnabled: Boolean,
    private val enableFlipToRefresh: Boolean,
    private val launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    private val inHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    private var active: Boolean,
    private val activity: FlipboardActivity
) : FeedPageActions, View.OnClickListener, Toolbar.OnMenuItemClickListener {

    // Assigned only in onCreate. Until then the paginator's group callback and the scrubber's
    // right-label click do nothing, because both reach the adapter through a safe call.
    private var adapter: SectionViewAdapter? = null
    // The undo snackbar from scrollToTop. It is dismissed and cleared on the next scroll to top
    // and whenever this section posts an items update.
    private var snackbar: Snackbar? = null
    // Captured at construction and returned by getSection.
    private val initialSection: Section = section

    // Every stream subscribed in onCreate is added here and disposed in onDestroy.
    private val subscriptions = mutableListOf<Disposable>()
    // True between startSection and stopSection. While it is false, app foreground and background
    // events are ignored, and onDestroy skips stopSection.
    private var tracking = false

    // Value reported by hasMore; starts false.
    private var loadPending = false

    // Source sent with the enter and view events. endTracking replaces it with its argument, so
    // after a "background" end the next enter is logged as coming from "background".
    private var navFrom = originalNavFrom

    // Keeps enter and view events paired. startTracking logs only when it flips this from false to
    // true, and endTracking logs only when it flips it from true to false, so repeated calls of
    // either are no-ops.
    private val trackingStarted = AtomicBoolean(false)
    // Accumulates flip and tap counts, pause and resume, and sub-activity time for this page. It
    // is also handed to the paginator and the adapter.
    private val usageTracker = SectionTracker(
        isInHomeCarousel = inHomeCarousel,
        parentSection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem
    )

    // --------------------------------------------------------------------------------------------

    val pager: FlipView
    // Produces the page groups; its callback assigns them to whatever adapter exists when they
    // arrive.
    internal val paginator: SectionPager
    // Root view given to the host: the scrubber layout on tablets, otherwise the flip view itself.
    private val contentView: View
    // Null on phones, so every use goes through a safe call.
    private val scrubber: SectionScrubber?

    private val flipStateListener = { state: FlipView.FlipState ->
        if (state == FlipView.FlipState.IDLE) {
            // Reports the landed page only once the flip settles at IDLE, not for intermediate
            // flip states.
            paginator.onPageLanded(pager.currentPageIndex)
        }
    }

    // Sizes the paginator when the pager is laid out
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Fires on every global layout pass, so the paginator is resized whenever the pager's
        // width or height changes. It is removed in onDestroy.
        paginator.onSizeChanged(pager.width, pager.height)
    }

    // --------------------------------------------------------------------------------------------

    init {
        // Tablets get a horizontal flip view plus scrubber; phones get a vertical flip view with
        // no scrubber.
        if (FlipboardApp.getInstance().isTablet) {
            val scrubberRoot = View.inflate(activity, R.layout.section_with_scrubber, null)

            val flipView = scrubberRoot.findViewById<FlipView>(R.id.section_view_flipview)
            val scrubber = scrubberRoot.findViewById<SectionScrubber>(R.id.section_view_scrubber)
            this.scrubber = scrubber

            flipView.orientation = FlipView.Orientation.HORIZONTAL

            // Keep the scrubber position in sync with the flip view
            flipView.addOnPageSelectedListener { n, _ -> scrubber.setPosition(n) }

            // Dragging the scrubber drives the flip view through this listener.
            scrubber.setScrubberListener(FlipViewScrubListener(flipView))
            scrubber.setLeftLabelClick { flipView.flipToPage(0, true) }
            // Flips to index count - 1, so with 5 pages it goes to index 4.
            scrubber.setRightLabelClick { adapter?.let { flipView.flipToPage(it.count - 1, true) } }

            pager = flipView
            contentView = scrubberRoot
        } else {
            scrubber = null
            pager = FlipView(activity)
                .also { it.orientation = FlipView.Orientation.VERTICAL }
            pager.id = R.id.section_flip_view
            contentView = pager
        }

        // Created before the adapter. The callback reads the adapter field at call time, so groups
        // delivered before onCreate are not stored in any adapter.
        paginator = SectionPager(
            section,
            { adapter?.groups = it },
            suppressMagazineCover,
            activity,
            inHomeCarousel,
            usageTracker,
            originalNavFrom,
            openSocialCard,
        )

        // Keeps up to two pages beyond the current one built off screen.
        pager.offscreenPageLimit = 2
        pager.addOnFlipStateListener(flipStateListener)
        // On each selection this informs the paginator, counts one flip, and prefetches around the
        // new index.
        pager.addOnPageSelectedListener { index, _ ->
            paginator.onPageChanged(index)
            usageTracker.flipCount++
            ActivityCache.prefetchAround(index, paginator.groups)

            // Only on reaching the second page (index 1), and only if at least one section item
            // has isSelreDex false.
            if (index == 1 && section.items.any { !it.isSelreDex }) {
                GroupMagazineHelper.showGroupPromptIfNeeded(findActivity(pager), section)
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    private fun startSection() {
        // Set before tracking starts so that activity start and stop events are acted on from now
        // on.
        tracking = true
        paginator.entered = true

        startTracking()

        // Prefetches around the current page, as a page selection does.
        ActivityCache.prefetchAround(pager.currentPageIndex, paginator.groups)
    }

    private fun stopSection() {
        paginator.entered = false

        tracking = false

        // Passing originalNavFrom makes the next startSection log its enter with the navigation
        // source the page was opened with.
        endTracking(originalNavFrom)
    }

    // Logs the view with the current navFrom, then stores toSection for the next enter. A call
    // without a logged enter does nothing.
    private fun endTracking(toSection: String) {
        if (trackingStarted.compareAndSet(true, false)) {
            usageTracker.logSectionViewed(section, navFrom)
            navFrom = toSection
        }
    }

    private fun startTracking() {
        if (trackingStarted.compareAndSet(false, true)) {
            usageTracker.logSectionEnter(section, navFrom)
        }
    }

    // --------------------------------------------------------------------------------------------

    private fun openSectionInfo() {
        // Nothing opens for cover stories, nor for a root topic board while hideRootTopicInfo is
        // on. Otherwise a community feed opens section settings, a magazine opens the info dialog
        // when that feature is on, and anything else opens the FastSectionSwitcher.
        if (!section.isCoverStories && (!section.isRootTopicBoard || !FeatureSettingsFragment.hideRootTopicInfo())) {
            when {
                section.isCommunityFeed -> IntentLauncher.openSectionSettings(
                    activity,
                    section,
                    "fast_section_switcher"
                )
                FeatureSettingsFragment.useMagazineInfoDialog() && section.isMagazine ->
                    MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
                else -> FastSectionSwitcher(
                    activity, section, parentSection, subsections, onSubsectionSelected
                ).show()
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    fun getContentView() = contentView

    // --------------------------------------------------------------------------------------------

    override fun getViewState(): Bundle? {
        // Breadcrumb recorded before the save so a crash during saving can be traced to this
        // section.
        FlipboardApp.getInstance().crashInfo.breadcrumbs.add("save_state_for_${section.remoteId}")

        // Returns null while the paginator has no groups, so an empty page saves nothing.
        return when {
            paginator.groups.isNotEmpty() -> Bundle().apply {
                putBundle("paginator", paginator.saveState())
                putInt("section_page_index", pager.currentPageIndex)
            }
            else -> null
        }
    }

    // True only on the first page (index 0 or below).
    override fun canUndo(): Boolean = pager.currentPageIndex <= 0

    override fun hasMore(): Boolean = loadPending

    override fun getSection(): Section = initialSection

    override fun scrollToPosition(position: Int) {
        pager.flipToPage(position, true)
    }

    override fun scrollToTop(showUndo: Boolean) {
        // Captured before the flip so the undo snackbar can return to this page.
        val previousPage = pager.currentIndex

        pager.flipToPage(0, true)
        // The previous snackbar is dismissed and cleared first, so at most one undo snackbar
        // exists.
        snackbar?.dismissIfShown()
        snackbar = null

        if (showUndo) {
            snackbar = showUndoSnackbar(pager, previousPage)
        }
    }

    override fun getFeedItems(): List<FeedItem>? {
        // Items of the group on the current page. Null when there is no adapter yet or the index
        // is past the last group.
        return adapter?.groups?.getOrNull(pager.currentPageIndex)?.items
    }

    override fun setLoadingState(loading: Boolean, fromSwipeRefreshLayout: Boolean) {
        // Acts only on a change of state. For example, active false with loading true and
        // fromSwipeRefreshLayout false calls startSection. A swipe-refresh change updates active
        // and the view but leaves tracking untouched. Because active is set here, a later call
        // with the same value does nothing.
        if (active != loading) {
            active = loading
            contentView.setViewActive(loading)

            when {
                fromSwipeRefreshLayout -> {
                }
                loading -> {
                    startSection()
                }
                else -> {
                    stopSection()
                }
            }
        }

        // Runs on every call with loading false, even when active was already false.
        if (!loading) paginator.itemFetcher.cancelSimilarInsertion(true)
    }

    override fun refreshFeed() {
        // Nothing to do
    }

    override fun onClick(view: View) {
        // Taps are ignored while a touch is active.
        if (FlipboardApp.getInstance().hasTouchActive()) {
            return
        }

        val item = view.tag as FeedItem?

        if (item != null && !item.isSelreDex) {
            val itemSection = section
            val targetItem = item.toValidItem()
            // Items that cannot be turned into a valid item are dropped without opening anything.
            if (targetItem == null) {
                return
            }

            // Round-up views open with index 0 and report "story_roundup"; every other view passes
            // no index and reports "layout".
            val index = if (view is RoundUpItemView) 0 else null

            SectionItemLauncher.openItem(
                targetItem, itemSection, index, activity, false,
                view,
                if (view is RoundUpItemView) "story_roundup" else "layout"
            )

            // Asks the fetcher to insert stories similar to the tapped one; setLoadingState(false)
            // cancels such an insertion.
            paginator.itemFetcher.insertSimilarStories(item)

            usageTracker.tapCount++

            val parentGroup = item.parentGroup
            // A flint ad on the parent group is recorded with FeedAdManager.
            parentGroup?.flintAd?.also { FeedAdManager.recordAd(it) }

            // Google DFP Native Ads check
            val dfpItem = if (item.isSponsoredStoryboard) item else item.parentGroup
            dfpItem?.dfpNativeCustomTemplateAd?.performClick("collection")
        } else {
            sectionLog.d("View had a null tag or item is section cover, can't handle click")
        }
    }

    // --------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Built here rather than in the constructor. Its callbacks return to the top, open section
        // info, count flips and let the paginator drop finished ads.
        val adapter = SectionViewAdapter(
            activity,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            onSubsectionSelected,
            this,
            this,
            { returnToTopOfFeed() },
            { openSectionInfo() },
            { usageTracker.flipCount++ },
            navFrom,
            showToolbar,
            followButtonEnabled,
            launchedFromOtherApp,
            usageTracker,
            inHomeCarousel,
            { group ->
                paginator.removeFinishedAd(group)
            },
        ).also { this.adapter = it }

        // The paginator is restored with this bundle, or with null when none was saved.
        val paginatorState = savedInstanceState?.getBundle("paginator")
        if (paginatorState != null) {
            FlipboardApp.getInstance().crashInfo.breadcrumbs.add("restore_state_for_${section.remoteId}")
        }

        // The adapter field is already set, so any groups the paginator delivers while restoring
        // reach the adapter before the pager reads it.
        paginator.restoreState(paginatorState)
        pager.setAdapter(adapter)

        if (savedInstanceState != null) {
            val pageIndex = savedInstanceState.getInt("section_page_index")
            // An out-of-range saved index is logged, and the pager stays on its default page. For
            // example, index 3 with 3 pages is rejected, because valid indexes are 0 to 2.
            if (adapter.count <= pageIndex || pageIndex < 0) {
                CrashlyticsLogger.logException(
                    IllegalStateException("Restored page index doesn't exist"),
                    "Index was $pageIndex, but adapter size was ${adapter.count}"
                )
            } else {
                pager.currentPageIndex = pageIndex
            }
        }

        // A pull-to-refresh page sits before the first page only when flip to refresh is enabled.
        if (enableFlipToRefresh) {
            val pullToRefreshView =
                LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, pager, false) as PullToRefreshPage
            val listener = PullRefreshListener(pullToRefreshView, this)
            pager.setOverFlipStartPage(pullToRefreshView, listener)
        }
        val loadMoreMode = FlipboardApp.getInstance().networkManager.loadMoreMode

        // With load-more mode "disabled", the end of the feed shows a flip-up-to-load-more page.
        // In any other mode it shows a plain grey view with no listener.
        if (loadMoreMode == "disabled") {
            val pullToLoadMoreView =
                LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, pager, false) as PullToRefreshPage
            pullToLoadMoreView.stateNotOverFlipTextId = R.string.flip_up_to_load_more
            pullToLoadMoreView.stateOverFlipTextId = R.string.release_to_load_more
            val loadMoreListener = PullRefreshWithNextPageListener(pullToLoadMoreView, this)
            pager.setOverFlipEndPage(pullToLoadMoreView, loadMoreListener)
        } else {
            // This is header which will appear at end of feed. We are not defining any event handler
            // on that, but this view is just to prevent grey line at end.
            val headerView = View(activity).apply {
                setBackgroundColor(AndroidUtils.getColorById(activity, R.color.header_grey))
            }
            pager.setOverFlipEndPage(headerView, null)
        }

        // The page count is set now and again on every adapter data change.
        scrubber?.setNumberOfPages(adapter.count)
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapter.count)
            }
        })

        // Set up a listener to size the paginator when the pager is laid out
        pager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // While tracking, the app returning to the foreground logs an enter, and going to the
        // background logs a view with "background" as the next source.
        subscriptions.add(
            ActivityTracker.events
                .observeOnMainThread()
                .doOnNext { event ->
                    if (tracking) {
                        when (event) {
                            is ActivityTracker.ActivityEvent.Started -> startTracking()
                            is ActivityTracker.ActivityEvent.Stopped -> endTracking("background")
                            else -> {}
                        }
                    }
                }
                .subscribe()
        )

        // A page created active starts here. A later setLoadingState(true) would not start it,
        // since active already matches.
        if (active) {
            startSection()
            contentView.setViewActive(active)
        }

        // Activity pause and resume pause and resume the tracker's timing.
        subscriptions.add(
            activity.lifecycleObservable()
                .doOnNext { event ->
                    when (event) {
                        LifecycleEvent.PAUSE -> usageTracker.pause()
                        LifecycleEvent.RESUME -> usageTracker.resume()
                        else -> {}
                    }
                }
                .subscribe()
        )

        // Time spent in sub-activities whose section id matches this section's remote id is added
        // to the tracker.
        subscriptions.add(
            SectionTracker.sharedCache.events()
                .filter { it.sectionId == section.remoteId }
                .doOnNext { data ->
                    usageTracker.subActivitiesTime += data.timeSpent
                }
                .subscribe()
        )

        subscriptions.add(
            FlipboardApp.getInstance().currentUser.hideEventBus.observeEvents()
                .doOnNext { events ->
                    when (events) {
                        is UserSession.HiddenItemEvent ->
                            if (events.item.isGroup) {
                                // Hiding a group item removes its franchise pages by id; an item
                                // without an id is ignored.
                                events.item.id?.also { paginator.removeRegularFranchisePages(it) }
                            }

                        else -> {}
                    }
                }
                .subscribe()
        )

        // A refresh event on the global bus for this exact section shows the "up to date"
        // snackbar. bindTo ties the stream to the content view.
        subscriptions.add(
            Section.eventBus.events()
                .bindTo(contentView)
                .filter { it is Section.SectionEvent.Refresh }
                .doOnNext { sectionTypeEvent ->
                    if (section == sectionTypeEvent.section) {
                        SnackbarHelper.showSnackbar(getContentView(), activity, R.string.your_feed_is_up_to_date, -1)
                    }
                }
                .subscribe()
        )

        // Any items update on this section's own bus dismisses the undo snackbar.
        subscriptions.add(
            section.eventBus.events()
                .bindTo(contentView)
                .filter { it is Section.FeedUpdate.Items }
                .observeOnMainThread()
                .doOnNext {
                    snackbar?.dismissIfShown()
                    snackbar = null
                }
                .subscribe()
        )
    }

    override fun onDestroy() {
        // The reference is dropped here without dismissing the snackbar.
        snackbar = null
        paginator.destroy()

        pager.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)

        pager.removeOnFlipStateListener(flipStateListener)

        // All streams are disposed and the list cleared, so a second onDestroy disposes nothing
        // again.
        subscriptions.forEach(Disposable::dispose)
        subscriptions.clear()

        // If the page is still tracking, stopping it logs the pending view event.
        if (tracking) {
            stopSection()
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val id = item.itemId

        // Every handled id returns true; unknown ids return false so other handlers can take them.
        return when {
            id == R.id.section_to_top -> {
                scrollToTop(false)
                return true
            }
            id == R.id.section_flip_into -> {
                SectionActionDispatcher.dispatchFlipAction(
                    SectionNavigationArgs(
                        activity, section, "layout"
                    ),
                    SectionItemRequest.SectionTarget(section)
                )
                return true
            }
            id == R.id.section_create_flip -> {
                // The usage event is submitted before any of the checks below, even when a prompt
                // then stops the compose screen from opening.
                UsageEventFactory.createComposeEvent(section.usageContext, "flip_compose").submit()
                // For community feeds, the first failing check wins: non-members get the join
                // prompt, private profiles the make-public prompt, then unconfirmed emails the
                // verification prompt. Only when all pass does the compose screen open.
                if (section.isCommunityFeed) {
                    val account = FlipboardApp.getInstance().currentUser
                    // Null when there is no account for the "flipboard" service, in which case the
                    // email check is skipped.
                    val userService = account.findAccountByService("flipboard")?.userService
                    if (!section.meta.isMember) {
                        GroupJoinPrompt.showJoinPrompt(activity, section, "flip_compose")
                        return true
                    } else if (account.privateProfile) {
                        ServiceAccountPrompts.showMakeProfilePublicPrompt(activity, "post")
                        return true
                    } else if (userService != null && !userService.confirmedEmail) {
                        ServiceAccountPrompts.showEmailVerificationPrompt(
                            activity, section.remoteId, section.title, userService.email,
                            "post", "flip_compose"
                        )
                        return true
                    }
                }
                val intent = ItemFlipPresenter.createNavIntent(activity, section, "flip_compose")
                activity.startActivity(intent)
                return true
            }
            id == R.id.section_open_search -> {
                SearchLauncher.create(null).launch(activity, "search")
                return true
            }
            id == R.id.section_unfollow -> {
                val user = FlipboardApp.getInstance().currentUser
                // Unfollows the parent section when there is one, otherwise this section.
                user.unfollowSectionSimple(parentSection ?: section, true, "layout", null, null)
                return true
            }
            id == R.id.section_remove_self_as_contributor -> {
                GroupMagazineHelper.tryRemoveSelfFromContributors(activity, section)
                return true
            }
            id == R.id.section_block_user_toggle -> {
                SocialHelper.toggleBlock(section, activity)
                return true
            }
            id == R.id.section_report_user -> {
                // Reporting happens only when the section has a user id.
                section.userId?.let { ModerationHelper.reportUser(activity, it, section.meta.authorUsername, section) }
                return true
            }
            id == R.id.section_mute_user -> {
                // Muting happens only when the section has a profile link.
                section.meta.profileSectionLink?.also { SocialHelper.confirmMuteUser(activity, it) }
                return true
            }
            id == R.id.section_item_prominence_override -> {
                // Opens the density settings for this section's remote id.
                val intent = Intent(activity, SettingsDensityActivity::class.java).also { i ->
                    i.putExtra("extra_section_id", section.remoteId)
                }
                activity.startActivity(intent)
                return true
            }
            else -> false
        }
    }
}
