/*
 * Shows one section's feed in its own activity. onCreate resolves the section and an optional item
 * to open from intent extras. It then either builds the page at once or waits for the section's
 * feed update to report Empty or Failed before calling initSection. initSection may open a
 * preselected item and finish. Otherwise setupSectionView builds a TopicSpacePage or SectionPage,
 * which becomes the presenter that later lifecycle callbacks drive. Two disposable lists separate
 * subscriptions tied to the section view from those kept until onDestroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import ads.FeedPageActions
import app.feed.FeedItem2
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import consent2.PrivacySettings
import flipboard.core.R
import flipboard.gui.ViewBindings
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.SectionItemLauncher
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionPage
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.UserSession
import flipboard.service.UserSyncRequest
import flipboard.space.TopicSpacePage
import io.reactivex.rxjava3.disposables.Disposable
import rx.DisposableObserver
import rx.bindTo

class SectionActivity : SectionActivityBase() {

    /**
     * Built lazily on first use; it supplies the navigation key and active flag, and
     * createViewModel hands the same instance to the base class.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(BranchInviteHandler::class.java)
    }
    private var presenter: FeedPageActions? = null
    /**
     * Set when onResume runs before a presenter exists, for example while waiting for items.
     * setupSectionView then replays setLoadingState(true, true) once, and onPause cancels the
     * replay.
     */
    private var presenterResumePending = false
    private lateinit var section: Section
    private var itemToOpen: FeedItem? = null
    /**
     * Set by onStop and cleared by onStart, so returning to a stopped activity refreshes the feed
     * exactly once.
     */
    private var wasStopped: Boolean = false
    private val contentViewProperty = ViewBindings.bindView<ViewGroup>(this, R.id.section_main)
    private val loadingViewProperty = ViewBindings.bindView<ProgressBar>(this, R.id.section_main_loading)
    private var mockHomeCarousel = false

    private val contentView by contentViewProperty
    private val loadingView by loadingViewProperty
    /**
     * Cleared at the start of each setupSectionView, including the items-wait subscription from
     * onCreate. This stops a later Empty or Failed event from building the page a second time.
     */
    private val sectionSubscriptions = mutableListOf<Disposable>()
    /**
     * Kept until onDestroy, independent of how often the section view is rebuilt.
     */
    private val lifecycleSubscriptions = mutableListOf<Disposable>()

    private fun setupSectionView(section: Section, key: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        // The spinner is only needed until a page exists, so it is hidden and detached before the
        // page's root view is added.
        contentView.removeView(loadingView)
        sectionSubscriptions.forEach {
            it.dispose()
        }
        sectionSubscriptions.clear()
        val fromSection = intent.getStringExtra("extra_nav_from_section_id")?.let { sectionId ->
            FlipboardManager.instance.currentUser.findSectionById(sectionId)
        }
        val fromItem = fromSection?.findItemInAll(intent.getStringExtra("extra_nav_from_item_id"))
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // True when opened from Seneca, by the Samsung extra, or by anything other than Flipboard.
        // The page receives it as isPreselected or launchedFromOtherApp.
        val isPreselected = openedFromSeneca || launchedFromSamsung || !launchedByFlipboard
        val rootView: View
        // Phones, or refreshable sections on any device, get a TopicSpacePage. Only a tablet
        // showing a non-refreshable section gets the flip-style SectionPage, whose pager is
        // registered through setFlipView.
        if (FlipboardManager.instance.isNotTablet() || section.isRefreshable()) {
            if (section.isBundleFeed() || section.nglFeedConfig != null) {
                // Bundle feeds and sections with an NGL feed config force night mode for this
                // activity only.
                delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            }
            val sectionPage = TopicSpacePage(
                this,
                viewModel,
                section,
                key,
                fromSection,
                fromItem,
                isPreselected,
                mockHomeCarousel,
                openSocialCard,
                resources.getDimensionPixelSize(R.dimen.spacing_32),
                true
            )
            rootView = sectionPage.rootView
            presenter = sectionPage
        } else {
            val shouldContainAds = !FlipboardManager.instance.currentUser.shouldSyncLocally()
            val showDefaultLoadingIndicator = !section.isItemSection
            val sectionPage = SectionPage(
                key,
                navFromSection = fromSection, navFromItem = fromItem, showToolbar = true,
                section = section, followButtonEnabled = true,
                enableFlipToRefresh = true, launchedFromOtherApp = isPreselected,
                suppressMagazineCover = false, inHomeCarousel = mockHomeCarousel, openSocialCard = openSocialCard,
                active = true,
                activity = this
            )
            setFlipView(sectionPage.pager)
            rootView = sectionPage.getContentView()
            presenter = sectionPage
        }
        (findViewById<View>(R.id.section_main_container) as ViewGroup).addView(rootView)
        // On a fresh start the bundle is null. After recreation it is the presenter state stored
        // by onSaveInstanceState.
        presenter?.onCreate(savedInstanceState?.getBundle(BUNDLE_KEY_SECTION_PRESENTER))
        if (presenterResumePending) {
            presenterResumePending = false
            presenter?.setLoadingState(true, true)
        }
    }

    /**
     * Any remote ID containing "singleurl" qualifies. Such sections also pass 1 rather than 0 as
     * the last argument to refreshSection.
     */
    private val isSingleUrlSection: Boolean
        get() = section.remoteId.contains("singleurl")

    private fun initSection(savedInstanceState: Bundle?) {
        if (viewModel.getKey() == "branch_deep_link") {
            viewModel.showDialog(this)
        }
        // Only a single-url section whose first item is marked preselected and converts to a valid
        // item is opened directly; every other case gives null.
        val validItemToOpen: FeedItem2<FeedItem>? = if (isSingleUrlSection) {
            section.items.firstOrNull()?.takeIf { it.preselected }?.toValidItem()
        } else {
            null
        }
        // When the item launches, the activity closes with no transition, so the section page is
        // never shown. If openValidItem returns false, the page is built as usual.
        if (validItemToOpen != null && openValidItem(validItemToOpen, true)) {
            overridePendingTransition(0, 0)
            finish()
        } else {
            setupSectionView(section, viewModel.getKey(), savedInstanceState)

            val itemToOpen = this.itemToOpen
            // The item named by extra_item_id_to_open is launched on top of the already-built
            // page, flagged as not preselected.
            itemToOpen?.toValidItem()?.let { openValidItem(it, false) }
        }
    }

    private fun openValidItem(itemToOpen: FeedItem2<FeedItem>, preselected: Boolean): Boolean {
        // Launches only while the view model is not active, and reports whether it did. The caller
        // relies on that result to decide between finishing and building the page.
        if (!viewModel.isActive()) {
            viewModel.setAllEnabled(true)
            SectionItemLauncher.openItem(
                itemToOpen, section, activity = this, wasPreselected = preselected,
                viewToAnimateFrom = null, navFrom = viewModel.getKey())
            return true
        }
        return false
    }

    override fun createViewModel(): BranchInviteHandler? = viewModel

    override fun getFeedItems(): List<FeedItem>? {
        return presenter?.getFeedItems()
    }

    override fun getScreenName(): String {
        return "section"
    }

    override fun getSection(): Section {
        return section
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A finishing activity still calls super.onCreate, with no saved state, but skips the
        // section lookup. That leaves the lateinit section unassigned, which onDestroy guards
        // against.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }
        val intent = intent
        val source = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // A missing section ID throws IllegalArgumentException here.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        // Assigned before super.onCreate, so getSection returns an initialized value from then on.
        section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
        itemToOpen = section.findItemInAll(intent.getStringExtra("extra_item_id_to_open"))

        super.onCreate(savedInstanceState)
        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.hasInternalPackage()
        viewModel.setSourceName(source)

        setBottomSheetEnabled(true)
        setContentView(R.layout.section_main)
        AndroidUtils.tintDrawable(loadingView.indeterminateDrawable, AndroidUtils.getColorById(this, R.color.brand_red))
        lifecycleSubscriptions.add(ItemOverflowMenu.subscribeToItemEvents(this, contentView))

        // A section with a cover or one that is an item section has enough data to show
        // immediately.
        if (section.lastCover != null || section.isItemSection) {
            // The section can be shown right away.
            initSection(savedInstanceState)
        } else {
            // If the section's items have not been downloaded yet, wait for the items to arrive.
            sectionSubscriptions.add(section.updates.events().observeOnMainThread().doOnNext { event ->
                if (event is Section.FeedUpdate.Empty || event is Section.FeedUpdate.Failed) {
                    // Only Empty and Failed updates start initSection; other feed events pass
                    // through without effect.
                    initSection(savedInstanceState)
                }
            }.bindTo(this).subscribeWith(DisposableObserver()))
            // Starts the download that eventually produces the update awaited above.
            FeedUpdater.refreshSection(section, false, section.isRefreshable(),
                if (isSingleUrlSection) 1 else 0)
        }

        // Close this section on a user sync or a fetch event for this section.
        UserSession.getSectionEvents().filter { event ->
            event is UserSyncRequest || event is SectionFetchRequest && event.section.remoteId == sectionId
        }.bindTo(this).observeOnMainThread().doOnNext {
            // The filter keeps any user sync, or a fetch request whose section remote ID equals
            // this activity's section ID. This subscription is bound to the activity rather than
            // stored in either list.
            finish()
        }.subscribe()
    }

    override fun onDestroy() {
        lifecycleSubscriptions.forEach { it.dispose() }
        lifecycleSubscriptions.clear()
        // The guard covers the early-return path in onCreate, where section was never assigned.
        if (::section.isInitialized) section.setAdMetrics(null)
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Passing null names no specific item to mark.
        FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Prevents a presenter built after the pause from being switched to the loading state by a
        // resume that is no longer current.
        presenterResumePending = false
        presenter?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        val presenter = presenter
        // Null until setupSectionView runs, which may be well after onResume while the section's
        // items are still loading.
        if (presenter == null) {
            presenterResumePending = true
        } else {
            presenter.setLoadingState(true, true)
        }
        // Posting on the content view defers the privacy refresh until the view's message queue
        // runs, after onResume has returned.
        contentView.post {
            PrivacySettings.refresh(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val viewState = presenter?.getViewState()
        if (viewState != null) {
            val presenter = presenter
            // Presenter state is saved only when it has a view state and canUndo is false;
            // otherwise nothing is stored under the key.
            if (presenter != null && !presenter.canUndo()) {
                outState.putBundle(BUNDLE_KEY_SECTION_PRESENTER, viewState)
            }
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // Set from createIntent's closeOtherSections. Every other SectionActivity is finished 300
        // ms later, and the identity check keeps this one open.
        if (AndroidUtils.consumeBooleanExtra(intent, "should_finish_other_section_activities", false)) {
            // Finish all other section activities after a short delay.
            FlipboardManager.instance.postDelayedFunction(300) {
                FlipboardActivity.forEachActivity(SectionActivity::class.java) { other ->
                    if (other !== this) {
                        other.finish()
                    }
                }
            }
        }
        // Covers returning from another screen; the first onStart after creation does not refresh
        // because wasStopped is still false.
        if (wasStopped) {
            presenter?.refreshFeed()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    companion object {
        /**
         * The same key is used to write presenter state in onSaveInstanceState and to read it back
         * in setupSectionView.
         */
        private const val BUNDLE_KEY_SECTION_PRESENTER = "section_presenter"

        /**
         * Constructs an [Intent] to explicitly start a [SectionActivity] with the given [section remote ID][String].
         */
        fun createIntent(
            context: Context,
            sectionId: String,
            navFrom: String,
            navFromSectionId: String?,
            navFromItemId: String?,
            itemIdToOpen: String?,
            closeOtherSections: Boolean
        ): Intent {
            // Null navigation or item IDs are stored as-is. The activity then finds no source
            // section, no source item and no item to open.
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("extra_item_id_to_open", itemIdToOpen)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }

}
