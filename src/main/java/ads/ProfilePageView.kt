/*
 * Shows the signed-in user's profile: a header with action buttons, a metric bar of counts, and a
 * ViewFlipper that switches between a magazine-and-board grid and a storyboard grid. Counts are
 * first filled from values cached in user prefs, then refreshed by loadProfile, which writes
 * fetched values back to those prefs for the next start. Taps on the metric bar either switch the
 * flipper page through showPage or launch a section. onAttachedToWindow subscribes to
 * account-state and user-scoped events that update the header, reload magazines or remove the
 * sign-up prompt.
 */
package ads

import accounts.AccountManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContentPage
import flipboard.gui.MetricBar
import flipboard.gui.bind
import flipboard.gui.bindString
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SheetOptions
import flipboard.history.ViewHistoryActivity
import flipboard.history.ViewHistoryHelper
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.BoardRequest
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUserSession
import flipboard.service.MagazineRequest
import flipboard.service.SecondaryUserSession
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.service.UserScoped
import flipboard.service.UserScopedImpl
import flipboard.service.UserTitlesUpdate
import flipboard.toolbox.usage.UsageEvent
import melsarix.MelsaRixController
import melsarix.MelsaRixItem
import melsarix.StoryboardGridView
import app.ads2.IntentLauncher
import app.ads2.SignInManager
import app.ads2.findActivity
import observers.SimpleObserver
import rx.bindTo
/**
 * A view used to Display Profile specific information.
 */
class ProfilePageView(
        context: Context,
        private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), ContentPage {
    // Returns self, which is assigned only after the init block has run, because Kotlin
    // initializes properties in declaration order; it should not be read during construction.
    override val view: ProfilePageView get() = self

    val profileHeaderView: ProfileHeaderView by bind(R.id.profile_page_header)
    private val headerViewHistoryButton: View by bind(R.id.profile_page_header_history)
    private val headerSettingsButton: View by bind(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bind(R.id.profile_page_header_find_friends)
    private val headerShareProfileButton: View by bind(R.id.profile_page_header_share_profile)
    private val metricBar: MetricBar by bind(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bind(R.id.profile_page_content_container)
    // Format for the follower line in the header, filled by loadProfile with the fetched
    // "follower" metric's value.
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bind(R.id.magazine_grid_floating_action_button)

    // Changed only by showPage, whose same-page check compares against this; init therefore has to
    // force the first MAGAZINES display.
    private var currentPage: ProfilePage = ProfilePage.MAGAZINES
    // Holds the cached counts under the local_* keys: read at construction and on
    // FlipboardUserSession events, written by loadProfile.
    private val prefs = SettingsPrefs.getUserSettingsPrefs()

    private val melsaRix: MelsaRixController
    private val storyboardGrid: StoryboardGridView

    // Non-null only while the inflated sign-up prompt is on screen; the account-state subscription
    // removes it and clears this field.
    private var anonymousEduView: View? = null

    init {
        // Must run before any bound view below is used, because those views come from this layout.
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)
        profileHeaderView.onProfileClickListener = { IntentLauncher.openEditProfile(context, "profile") }
        profileHeaderView.onUsernameClickListener = { IntentLauncher.openEditProfile(context, "profile") }
        profileHeaderView.onFollowersClickListener = {
            IntentLauncher.openFollowers(context, FlipboardManager.instance.currentUser.userId, "profile")
        }
        profileHeaderView.updateFromAccount(context)
        headerSettingsButton.setOnClickListener { FLPreferenceActivity.launch(context) }
        headerFindFriendsButton.setOnClickListener {
            IntentLauncher.openFindFriends(findActivity(), FlipboardManager.instance.currentUser.userId, "profile")
        }
        headerShareProfileButton.setOnClickListener {
            val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
            if (account != null) {
                val section = Section(account)
                SectionActionDispatcher.dispatchShare(
                        SectionNavigationArgs(findActivity(), section, "profile"),
                        SheetOptions.SectionSheetOptions(section, R.string.share_sheet_title_profile)
                )
                onShareProfile()
            }
        }
        val metrics = listOf(
                Metric("articles"),
                Metric("favorite"),
                Metric("magazineCount"),
                Metric("packageCount"),
                Metric("videos")
        )
        // Only five metrics are added here; magazineCount is not seeded from prefs and is set
        // later by the grid callback or loadMagazines.
        metricBar.addMetrics(metrics) { false }
        // Cached values default to 0 on first run, so the bar shows zeros until loadProfile's
        // fetch returns.
        metricBar.updateMetricValue("favorite", prefs.getInt("local_like_count", 0))
        metricBar.updateMetricValue("articles", prefs.getInt("local_flip_count", 0))
        metricBar.updateMetricValue("packageCount", prefs.getInt("local_storyboard_count", 0), true)
        metricBar.updateMetricValue("videos", prefs.getInt("local_video_count", 0), true)

        val recyclerView = RecyclerView(context)
        // The callback adds the controller's custom-feed count to the user's magazine count, so 4
        // magazines and 2 custom feeds show 6.
        val gridController = MelsaRixController(recyclerView, true, true) { customFeedCount ->
            metricBar.updateMetricValue("magazineCount",
                    FlipboardManager.instance.currentUser.allMagazines.size + customFeedCount)
        }
        gridController.setListener(ItemActionCallback())
        melsaRix = gridController

        val drawable = createMagazineFab.drawable
        drawable.setTint(ContextCompat.getColor(context, R.color.white))
        createMagazineFab.setOnClickListener {
            // The cast requires this view to be created with a FlipboardActivity as its context.
            MagazineActions.openMagazineCreator(context as FlipboardActivity, false, "profile")
        }
        storyboardGrid = StoryboardGridView(context) { tocSection: TocSection ->
            SectionLauncher.fromToc(tocSection).start(context, "profile")
        }
        // Insertion order fixes the child indices: the magazine grid is added first and the
        // storyboard grid second, and each ProfilePage's index must match this order.
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(storyboardGrid.recyclerView)
        // Forced because currentPage already starts as MAGAZINES, and without force showPage would
        // return before setting the FAB, the selected metric and the displayed child.
        showPage(ProfilePage.MAGAZINES, true)

        // Without a signed-in account, show the sign-up prompt instead of sharing
        if (SignInManager.hasPendingAccountDetails) {
            // A ViewStub can be inflated only once; this happens only here, and the stub is
            // replaced by the prompt view.
            val eduView = findViewById<ViewStub>(R.id.profile_page_anonymous_edu).inflate()
            eduView.findViewById<View>(R.id.profile_anonymous_signup_button).setOnClickListener {
                // After login finishes, the profile is reloaded so counts and grids reflect the
                // new account.
                AccountLoginActivity.launch(findActivity(), "profile", loginOnly = false, requestCode = 1234) {
                    loadProfile()
                }
            }
            anonymousEduView = eduView
            headerShareProfileButton.visibility = View.GONE
        }

        // Every metric tap is ignored while the Flipboard account is missing.
        metricBar.onMetricClickListener = { metricType ->
            val user = FlipboardManager.instance.currentUser
            if (!user.isFlipboardAccountMissing) {
                when (metricType) {
                    "packageCount" -> {
                        // showPage returns false when this page is already shown, so a second tap
                        // on the same metric scrolls its grid to the top instead.
                        if (!showPage(ProfilePage.STORYBOARDS)) {
                            storyboardGrid.scrollToTop()
                        }
                    }
                    "magazineCount" -> {
                        if (!showPage(ProfilePage.MAGAZINES)) {
                            melsaRix.scrollToTop()
                        }
                    }
                    "articles" -> {
                        UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
                        if (account != null) {
                            val section = Section(account)
                            SectionLauncher.fromSection(section).start(context, "profile")
                        }
                    }
                    "videos" -> {
                        val userId = user.userId
                        if (userId != null) {
                            // The slashes are percent-encoded as %2F, so userId 42 gives
                            // "flipboard/list%2Fvideos%2F42".
                            val remoteId = "flipboard/list%2Fvideos%2F$userId"
                            SectionLauncher.fromRemoteId(remoteId).start(findActivity(), "profile")
                        }
                    }
                    "favorite" -> {
                        UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                        val userId = user.userId
                        if (userId != null) {
                            IntentLauncher.openLikes(context, userId, "profile")
                        }
                    }
                }
            }
        }
        headerViewHistoryButton.setOnClickListener {
            ViewHistoryActivity.start(context, "profile_icon_button")
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event[UsageEvent.CommonEventData.nav_from] = "profile_icon_button"
            event.submit()
        }
    }

    private val self: ProfilePageView = this

    // Returns true when it applied the page and false when it did nothing because the page is
    // already current and force is false.
    internal fun showPage(page: ProfilePage, force: Boolean = false): Boolean {
        if (!force && currentPage == page) return false

        // Logs a usage event only on a real page change, so a forced re-show of the current page
        // records nothing.
        if (currentPage != page) {
            UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentPage = page
        // The create-magazine button appears only on the magazine page and only when a Flipboard
        // account exists.
        createMagazineFab.visibility = if (page != ProfilePage.MAGAZINES || FlipboardManager.instance.currentUser.isFlipboardAccountMissing) {
            View.GONE
        } else {
            View.VISIBLE
        }

        metricBar.setSelectedMetric(page.metricType)
        viewFlipper.displayedChild = page.index
        return true
    }

    // Does nothing without a Flipboard account. The magazine lists are read now, while custom
    // feeds arrive asynchronously; the grid and count are updated only when the fetch completes,
    // so a failed fetch leaves them unchanged.
    private fun loadMagazines(scrollToId: String?) {
        val user = FlipboardManager.instance.currentUser
        if (user.isFlipboardAccountMissing) {
            return
        }

        val magazines = user.magazines
        val contributorMagazines = user.contributorMagazines
        var customFeeds: List<TocSection> = emptyList()
        FlipboardManager.instance.accountService
                .fetchBoards()
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext { customFeeds = it.results }
                .doOnComplete {
                    // scrollToId lets a BoardRequest or MagazineRequest event jump to the board or
                    // magazine it names once the grid holds it.
                    melsaRix.setMagazinesAndBoards(magazines, contributorMagazines, customFeeds)
                    if (scrollToId != null) {
                        melsaRix.scrollToRemoteId(scrollToId)
                    }
                    // The count sums all three lists, so 3 owned magazines, 1 contributor magazine
                    // and 2 boards give 6.
                    metricBar.updateMetricValue("magazineCount",
                            magazines.size + contributorMagazines.size + customFeeds.size)
                }
                .subscribe(SimpleObserver())
    }

    // Does nothing without a Flipboard account. Each emitted package list replaces the storyboard
    // grid's sections.
    private fun loadStoryboards() {
        val user = FlipboardManager.instance.currentUser
        if (user.isFlipboardAccountMissing) {
            return
        }

        FlipboardManager.instance.accountService
                .client
                .listPackages()
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext {
                    // A null storyboard list becomes an empty grid, and items that yield no
                    // section are dropped by mapNotNull.
                    it.storyboards?.mapNotNull { meta -> meta.toTocSection() }.let { tocSections ->
                        storyboardGrid.setSections(tocSections ?: emptyList())
                    }
                }
                .subscribe(SimpleObserver())
    }

    // Fetches profile metrics through commentary for the user's posts feed, then starts the
    // magazine and storyboard loads; the three requests run independently.
    internal fun loadProfile() {
        val prefsUser = FlipboardManager.instance
        val userId = prefsUser.currentUser.userId

        val remoteId = "flipboard-_posts_:m:" + userId + "-0"
        prefsUser.fetchCommentary(listOf(remoteId)) { result: CommentaryResult<FeedItem> ->
            result.profileMetrics?.let { metrics ->
                if (metrics.isNotEmpty()) {
                    // Posted so the metric bar and header are updated on the view's UI thread,
                    // whatever thread the callback runs on.
                    post {
                        // follow and magazineCount are skipped here; magazineCount is computed
                        // locally by loadMagazines and the grid callback.
                        metrics
                                .filterNot { metric -> metric.type in listOf("follow", "magazineCount") }
                                .forEach { metric ->
                                    when (metric.type) {
                                        "packageCount" -> {
                                            // Each count is written to prefs as well as shown, so
                                            // the next construction starts from the latest fetched
                                            // value.
                                            prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
                                            metricBar.updateMetric(metric, true)
                                        }
                                        "articles" -> {
                                            prefs.edit().putInt("local_flip_count", metric.raw).apply()
                                            metricBar.updateMetric(metric)
                                        }
                                        "videos" -> {
                                            prefs.edit().putInt("local_video_count", metric.raw).apply()
                                            metricBar.updateMetric(metric, true)
                                        }
                                        "follower" -> {
                                            // Follower count only goes to the header text and is
                                            // not cached in prefs.
                                            profileHeaderView.setFollowersCount(StringFormatter.format(followersCountFormat, metric.value))
                                        }
                                        "favorite" -> {
                                            prefs.edit().putInt("local_like_count", metric.raw).apply()
                                            metricBar.updateMetric(metric)
                                        }
                                    }
                                }
                    }
                }
            }
        }

        // Started without waiting for the commentary result, so these grids may update before the
        // metric bar does.
        loadMagazines(null)
        loadStoryboards()
    }

    // Every entry to the page logs an enter event with its navFrom and reloads the whole profile.
    override fun onPageEnter(pageId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
        loadProfile()

        ViewHistoryHelper.showHistoryTooltip(headerViewHistoryButton)
    }

    override fun onPageExit() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscriptions are made on attach and tied to this view with bindTo.
        AccountManager
                .accountState
                .changes()
                .observeOnMainThread()
                .doOnNext {
                    profileHeaderView.updateFromAccount(context)

                    // Once account details are no longer pending, the sign-up prompt is removed
                    // and sharing is restored; the let block runs only while the prompt is
                    // present.
                    if (!SignInManager.hasPendingAccountDetails) {
                        anonymousEduView?.let {
                            (it.parent as ViewGroup).removeView(it)
                            // Forced so the FAB visibility is recomputed now that an account
                            // exists.
                            showPage(ProfilePage.MAGAZINES, true)
                            anonymousEduView = null
                            headerShareProfileButton.visibility = View.VISIBLE
                        }
                    }
                }
                .bindTo(this)
                .subscribe()
        UserScoped
                .getEvents()
                .observeOnMainThread()
                .doOnNext {
                    // Board and magazine requests reload magazines and scroll to the requested id;
                    // other session events refresh the header or re-read cached counts.
                    when (it) {
                        is BoardRequest -> loadMagazines(it.boardRemoteId)
                        is MagazineRequest -> loadMagazines(it.magazineRemoteId)
                        is UserScopedImpl -> loadMagazines(null)
                        is UserTitlesUpdate -> metricBar.updateMetricValue("follow", FlipboardManager.instance.sections.size - 1)
                        is SecondaryUserSession -> profileHeaderView.updateFromAccount(context)
                        is FlipboardUserSession -> {
                            metricBar.updateMetricValue("favorite", prefs.getInt("local_like_count", 0))
                            metricBar.updateMetricValue("articles", prefs.getInt("local_flip_count", 0))
                        }
                    }
                }
                .bindTo(this)
                .subscribe()
    }

    // Only scrolls the visible grid to the top; it does not reload data.
    fun refreshCurrentPage() {
        when (currentPage) {
            ProfilePage.MAGAZINES -> melsaRix.scrollToTop()
            ProfilePage.STORYBOARDS -> storyboardGrid.scrollToTop()
            else -> {}
        }
    }

    // Routes grid taps: magazine tiles open the magazine, board tiles launch their section, and
    // header or info rows do nothing.
    private inner class ItemActionCallback : MelsaRixController.ItemActionListener {
        override fun onItemAction(item: MelsaRixItem) {
            when (item) {
                is MelsaRixItem.HeaderRow, is MelsaRixItem.CustomFeedInfoRow -> {}
                is MelsaRixItem.MagazineTile -> {
                    IntentLauncher.openMagazine(context, item.magazine, "profile")
                }
                is MelsaRixItem.BoardTile -> {
                    val sectionLauncher = SectionLauncher.fromToc(item.board)
                    sectionLauncher.start(context, "profile")
                }
                else -> {}
            }
        }
    }
}

/** The section a storyboard (package) item opens, or null when the item names none. */
private fun FeedItem.toTocSection(): TocSection? {
    // Fields from the item's linked section win over the item's own, with each field falling back
    // to the item separately.
    val link = section
    // Returns null when neither the linked section nor the item has a remote id, which lets
    // loadStoryboards drop such items.
    val remoteId = link?.remoteid ?: remoteid ?: return null
    return TocSection(remoteId, link?.feedType ?: feedType).also { toc ->
        toc.title = link?.title ?: title
        toc.image = availableImage
        toc.service = link?.service ?: service
    }
}
