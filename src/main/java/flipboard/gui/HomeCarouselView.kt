/*
 * Builds the home screen's paged carousel of sections by wiring a ViewPager, its adapter and a
 * sliding title strip, and keeps the selected page in step with section loads, lifecycle events
 * and saved state. The constructor restores a recent saved section and presenter state, subscribes
 * to section setup events and activity lifecycle, and posts an initial selection that leads into
 * reloadSections. reloadSections swaps the adapter's sections on the main thread and then chooses
 * the page to show: an explicit id, the create page, or the page the user was already on.
 * createBoard sends a chosen topic to login, the custom magazine screen, or a board creation
 * request whose result is added to home. onActivityResult, onSaveInstanceState, onBackPressed and
 * the page enter and exit hooks are driven from outside this class.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View

import androidx.viewpager.widget.ViewPager

import config.FeatureFlags

import dialogs.AlertDialogFragment
import dialogs.LoadingDialogFragment

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.SectionUiHelper
import flipboard.io.SectionsManager
import flipboard.io.SectionsResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import helpers.TooltipHelper
import util.AccountHelper

import ads.MagazineActions.shareMagazine
import app.usage.UsageEventFactory
import app.util2.AndroidUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import lifecycle.LifecycleEvent

import rx.DisposableObserver

import upsell.UpsellActivity

class HomeCarouselView(
        activity: FlipboardActivity,
        model: HomeCarouselActivity.CarouselState,
        savedInstanceState: Bundle?
) : ContentPage {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance in the process and rebuilding
         * the view inside the window does not refresh again; the start value 0 lets the first
         * logged-in instance refresh.
         */
        private var lastRefreshTime = 0L
    }

    internal val activity: FlipboardActivity
    /**
     * The layout is inflated with a null parent below, which is what this suppression covers.
     */
    @SuppressLint("InflateParams")
    private val contentView: View
    internal val viewPager: HomeCarouselViewPager
    internal val headerWrapper: View
    internal val titleSlider: SlidingTitleLayout
    private val editHomeButton: View
    internal val adapter: HomeCarouselAdapter
    /**
     * Set when updateSearchTooltip runs before sections have loaded, recording that the tooltip
     * was deferred; cleared when it runs after loading.
     */
    internal var searchTooltipEnabled = false
    /**
     * Set on PAUSE and cleared on the next RESUME, so only a resume that follows a pause refreshes
     * the current page's feed.
     */
    internal var wasPaused = false

    /**
     * Holds work to resume after the login flow started in createBoard; runPendingCallback runs it
     * and clears it.
     */
    internal var pendingCallback: (() -> Unit)? = null

    // Section that was just added and should be scrolled to
    internal var newlyAddedSection: NewlyAddedSection? = null

    /**
     * Becomes true after the first successful reloadSections; until then page changes do not write
     * the target into the model and the search tooltip is deferred.
     */
    internal var sectionsLoaded = false
    override val view: View
    /**
     * Guards onPageEnter and onPageExit so the analytics event and setActive happen once per enter
     * and exit pair, even if either is called repeatedly.
     */
    private var entered = false

    init {
        this.activity = activity

        contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
        viewPager = contentView.findViewById<View>(R.id.home_carousel_viewpager) as HomeCarouselViewPager
        headerWrapper = contentView.findViewById<View>(R.id.home_carousel_header_wrapper) as View
        titleSlider = contentView.findViewById<View>(R.id.home_carousel_title_slider) as SlidingTitleLayout
        editHomeButton = contentView.findViewById<View>(R.id.home_carousel_header_edit_home) as View

        var restoredSectionId: String? = null
        var sectionPresenterBundleToRestore: Bundle? = null
        var sectionPresenterPageToRestore: Int? = null

        // Saved state is only used when it is younger than the configured maximum age; older state
        // is ignored and selection falls back to the model target or the default section.
        if (savedInstanceState != null) {
            val restoreTimestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            if (SystemClock.elapsedRealtime() - restoreTimestamp < ConfigSettingStore.getSettings().getItemStateRestoreMaximumAgeIntervalMillis()) {
                restoredSectionId = savedInstanceState.getString("saved_section_id")
                val sectionPresenterBundle = savedInstanceState.getBundle("section_presenter")
                if (sectionPresenterBundle != null) {
                    // The page index is read only when a presenter bundle exists, matching
                    // onSaveInstanceState, which writes both keys together.
                    sectionPresenterPageToRestore = savedInstanceState.getInt("section_presenter_page")
                    sectionPresenterBundleToRestore = sectionPresenterBundle
                }
            }
        }

        val toggleState = AtomicReference<Boolean?>(true)
        adapter = HomeCarouselAdapter(activity, model, viewPager, titleSlider, this::onScrollPositionChanged, { info: TopicInfo -> createBoard(info) }, BringToFrontToggle(toggleState, this))
        // The restore pair is built only when both the bundle and the page are present; otherwise
        // the adapter gets null.
        adapter.setRestoreState(sectionPresenterBundleToRestore?.let { bundle -> sectionPresenterPageToRestore?.let { position -> Pair(position, bundle) } })
        viewPager.setAdapter(adapter)
        viewPager.setPageMargin(activity.getResources().getDimensionPixelOffset(R.dimen.item_space))
        viewPager.setPageMarginDrawable(ColorDrawable(AndroidUtils.getThemeColor(activity, R.attr.backgroundDefault)))

        editHomeButton.setOnClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, "edit_home")
            event.submit()
            FavoritesReorderSheet(this.activity, UsageEvent.MethodEventData.home_carousel, null).show()
        }

        // Posted to the view's message queue so it runs after this constructor returns and the
        // adapter is attached.
        contentView.post(Runnable { onRestoreSelection(model, restoredSectionId) })
        SectionUiHelper.setupRootView(activity, contentView)

        // Reload sections when setup completes
        SectionsManager.events()
                .takeUntil(activity.lifecycleObservable().filter { it == LifecycleEvent.DESTROY })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    if (event is SectionsManager.Event.SetupComplete) {
                        reloadSections(onComplete = SetupCompleteAction(this))
                    }
                }

        // Refresh at most once every 15 minutes
        val currentTime = SystemClock.elapsedRealtime()
        // 15 * 60 * 1000 is 900000 ms; a refresh at 100000 followed by a new instance at 950000
        // gives a gap of 850000, so no refresh. When logged out the timestamp is left alone, so
        // the next logged-in instance refreshes at once.
        if (currentTime - lastRefreshTime > 15 * 60 * 1000 && FlipboardManager.instance.isLoggedIn()) {
            SectionsManager.refresh()
            lastRefreshTime = currentTime
        }

        // Page listener
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the pager's initial item, so the first change is compared
            // against page 0.
            private var lastPosition: Int = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(sectionPosition: Int) {
                // Notify the presenters that the visible page changed
                if (lastPosition != sectionPosition) {
                    // Only the newly selected page is put into loading state, and only while the
                    // activity is resumed; the page being left is switched off.
                    adapter.getPageViewAt(lastPosition)?.setLoadingState(false, false)
                    adapter.getPageViewAt(sectionPosition)?.setLoadingState(activity.isActivityResumed, false)
                    lastPosition = sectionPosition
                    // adapter.lastPosition is the create-board page, the one that
                    // onRestoreSelection and reloadSections treat as the "create_board" target.
                    if (sectionPosition == adapter.lastPosition) {
                        adapter.getCurrentPage()?.logEnterEvent()
                    }
                    if (sectionsLoaded) {
                        if (sectionPosition == adapter.lastPosition) {
                            model.target = "create_board"
                            model.targetSectionId = null
                        } else {
                            model.target = "section"
                            // Page 0 is stored as a null section id, so a later "section" restore
                            // calls reloadSections with null and keeps the current page instead of
                            // searching for an id.
                            model.targetSectionId = if (sectionPosition == 0) null else adapter.getSectionAt(sectionPosition)?.remoteId
                        }
                    }
                    TooltipHelper.onPageChanged(activity, titleSlider.currentSelected)
                }
            }
        })

        activity.lifecycleObservable()
                .takeUntil(activity.lifecycleObservable().filter { it == LifecycleEvent.DESTROY })
                .doOnNext { it: LifecycleEvent ->
                    if (it == LifecycleEvent.RESUME) {
                        // Runs on every resume; the current page's feed is refreshed only when a
                        // pause came first.
                        adapter.refreshIfLoaded()
                        if (wasPaused) {
                            adapter
                                    .getPageViewAt(adapter.getCurrentPosition())
                                    ?.refreshFeed()
                            wasPaused = false
                        }
                    } else if (it == LifecycleEvent.PAUSE) {
                        wasPaused = true
                    }
                }
                .subscribe()

        view = contentView
    }

    private fun onRestoreSelection(model: HomeCarouselActivity.CarouselState, restoredSectionId: String?) {
        // The model target picks the selection: "section" uses the stored id, which may be null;
        // "create_board" jumps to the create page at once and reloads with null so reloadSections
        // keeps it there; anything else uses the restored id or the cover stories section.
        val sectionId = when (model.target) {
            "section" -> model.targetSectionId
            "create_board" -> {
                viewPager.setCurrentItem(adapter.lastPosition, false)
                null
            }
            else -> restoredSectionId ?: "auth/flipboard/coverstories"
        }
        reloadSections(sectionId)
    }

    internal fun createBoard(info: TopicInfo) {
        // Anonymous users get a sign-up prompt instead; on continue the creation is stored in
        // pendingCallback so it can resume after login, and the early return skips creation for
        // now.
        if (AccountHelper.isAnonymous()) {
            UsageEventFactory.submitHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = DialogBuilder.createFromResources(activity, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines)
            dialog.setPositiveButton(R.string.continue_button) {
                UsageEventFactory.submitHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingCallback = ShowTopicAction(this, info)
                // Launched with request code 1337, while the custom magazine screen below uses
                // 1338, the only code onActivityResult handles.
                AccountLoginActivity.launch(
                        activity,
                        "boards",
                        loginOnly = false,
                        requestCode = 1337,
                        onResult = LoginResultHandler(this)
                )
            }
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.show()
            return
        } else if (info is BoardsRecyclerView.CustomBoardInfo) {
            // Custom boards are not created here; the user goes to upsell or to the create screen,
            // whose result returns under 1338.
            if (FeatureFlags.shouldShowUpsell()) {
                UpsellActivity.start(activity, "home_carousel")
            } else {
                CreateCustomMagazineActivity.launch(
                        activity,
                        CreateCustomMagazineActivity.MagazineType.Board,
                        true,
                        navFrom = "home_carousel",
                        requestCode = 1338,
                        rootTopicId = info.remoteid
                )
            }
        } else {
            // Shown before the request starts and dismissed in doFinally, so it closes on both
            // success and error.
            val creatingDialog = LoadingDialogFragment()
            creatingDialog.setMessage(R.string.loading)
            creatingDialog.show(activity, "creating_board")

            (if (info.isTopic()) {
                        FlipboardManager.instance.accountService.apiService
                                .createBoardWithTopic(info.title, info.remoteid, listOf(info.remoteid))
                                .map(BoardsToSectionMapper)
                                .doOnNext(CarouselSectionConsumer(info))
                                .doOnError { it.printStackTrace() }
                    } else {
                        Observable.just(Section(info.remoteid, "board", info.title, info.service, null, false))
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap { section: Section ->
                        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
                                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()

                        // When the new board's metadata names a root topic the user does not
                        // follow yet, that topic section is added to the user first.
                        section.meta.rootTopic?.let { rootTopic ->
                            val user = FlipboardManager.instance.currentUser
                            if (user.getSectionByRemoteId(rootTopic) == null) {
                                user.addSection(Section(rootTopic, "topic", null, null, null, false), true, true, "find_your_passion", null, null)
                            }
                        }

                        // Returned from flatMap so that adding the section to home is part of the
                        // outer chain, and its errors reach the dialogs below.
                        SectionsManager.addSection(section, "board_creation")
                                .doOnNext(AddToHomeSuccessConsumer(this, section, info))
                                .doOnError(AddToHomeErrorConsumer(section))
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { creatingDialog.dismiss() }
                    .doOnError { e: Throwable ->
                        if (e is IOException) {
                            DialogBuilder.create(activity, info.title, activity.getString(R.string.please_try_again_later))
                                    .setPositiveButton(R.string.retry_button, RetryShowTopicAction(this, info))
                                    .setNegativeButton(R.string.cancel_button)
                                    .show()
                        } else {
                            AlertDialogFragment().let { dialog ->
                                dialog.setTitle(R.string.compose_upload_failed_title)
                                dialog.setMessage(R.string.please_try_again_later)
                                dialog.show(activity, "error_creating_board")
                                e.printStackTrace()
                            }
                        }
                    }
                    .subscribe(DisposableObserver())
        }
    }

    internal fun onScrollPositionChanged(position: Float) {
        // The alpha is clamped so the button never fades below 0.2: position 0.5 gives alpha 0.5,
        // while 1.0 clamps to 0.8, giving 0.2, and is hidden by the next line.
        editHomeButton.alpha = 1f - position.coerceIn(0f, 0.8f)
        editHomeButton.visibility = if (position >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    private fun reloadSections(sectionId: String? = null, onComplete: (() -> Unit)? = null) {
        SectionsManager.loadSections().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext { (sections): SectionsResult ->
                    val isOnCreatePage = adapter.getCurrentPosition() == adapter.lastPosition
                    val section = adapter.getSectionAt(adapter.getCurrentPosition())
                    adapter.setSections(sections)
                    sectionsLoaded = true

                    if (sectionId != null) {
                        val index: Int = adapter.indexOfSection(sectionId)
                        if (index != -2) {
                            viewPager.setCurrentItem(index, false)
                        }
                    } else {
                        // Reset the current position if user was on create new page
                        if (isOnCreatePage) {
                            viewPager.setCurrentItem(adapter.lastPosition, false)
                            // Set current position to the same as before
                        } else {
                            // Tries to stay on the same section after the list changes; the index
                            // is used only if it falls inside the new list, otherwise the pager is
                            // left where it is.
                            section?.remoteId?.let { id ->
                                val index = adapter.indexOfSection(id, false)
                                if (index in 0 until sections.size) {
                                    viewPager.setCurrentItem(index, false)
                                }
                            }
                        }
                    }

                    // Runs only after a successful load and after the page has been chosen.
                    onComplete?.invoke()
                }
                .doOnError { error: Throwable? -> error!!.printStackTrace() }
                .subscribe(DisposableObserver())
    }

    internal fun handleNewlyAddedSection() {
        // Cleared before scrolling so repeated calls act once; the pager jumps to the create page
        // and then animates back to the new section.
        newlyAddedSection?.let { (remoteId: String, showOnboarding: Boolean) ->
            newlyAddedSection = null
            viewPager.setCurrentItem(adapter.lastPosition, false)
            viewPager.scrollToItem(adapter.indexOfSection(remoteId), 1500) {
                val section = adapter.getSectionAt(viewPager.currentItem)
                // When onboarding is requested the section is marked for personalization and the
                // customize sheet opens; otherwise a stale section is only refreshed.
                if (showOnboarding && section != null) {
                    section.setPendingPersonalization(true)
                    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion")
                } else if (section?.needsRefresh() == true) {
                    FeedUpdater.refreshSection(section, false, section.isRefreshable)
                }
            }
        }
    }

    /**
     * Either shows the search tooltip now, anchored to the create page title and only when the
     * search count is zero, or records that it was deferred until sections load.
     */
    fun updateSearchTooltip() {
        if (sectionsLoaded) {
            searchTooltipEnabled = false
            // Show tooltip for search
            if (SectionsManager.searchCount() == 0) {
                TooltipHelper.show(activity, "search_more_topics_tooltip", titleSlider.getTitleView(adapter.lastPosition), SearchTooltipAction)
            }
        } else {
            searchTooltipEnabled = true
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            1338 -> if (resultCode == Activity.RESULT_OK && intent != null) {
                // requireNotNull throws IllegalArgumentException if the result has no magazine id.
                val magazineId = requireNotNull(intent.getStringExtra("magazine_id"))
                val addToHome = intent.getBooleanExtra("add_to_home", false)
                val wasGroup = intent.getBooleanExtra("magazine_was_group", false)
                // Same pattern as handleNewlyAddedSection: jump to the create page, then animate
                // back to the new magazine.
                if (addToHome) {
                    viewPager.setCurrentItem(adapter.lastPosition, false)
                    viewPager.scrollToItem(adapter.indexOfSection(magazineId), 1500)
                }
                if (wasGroup) {
                    // Group magazines are looked up in the user's list by id and shared; nothing
                    // happens if no match is found.
                    FlipboardManager.instance.currentUser.magazines.find { magazine: Magazine -> magazine.remoteid == magazineId }?.let { magazine ->
                        magazine.shareMagazine(activity, null, "magazine_create")
                    }
                }
            }
        }
    }

    override fun onPageEnter(pageId: String?, navFrom: String?) {
        if (!entered) {
            entered = true
            Bundle().let {
                it.putString("source", navFrom)
                FlipboardManager.instance.analytics.logEvent("home_carousel_enter", it)
            }
            viewPager.setActive(true)
        }
    }

    override fun onPageExit() {
        if (entered) {
            entered = false
            viewPager.setActive(false)
        }
    }

    /**
     * Returns true when it handled back: first scroll the current feed to the top when its
     * presenter cannot undo, else go to page 0. Returns false only on page 0 when there is no
     * presenter or it can undo.
     */
    fun onBackPressed(): Boolean {
        val presenter = adapter.getPageViewAt(adapter.getCurrentPosition())
        if (presenter != null && !presenter.canUndo()) {
            presenter.returnToTopOfFeed()
        } else if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            return false
        }
        return true
    }

    /**
     * The timestamp lets the constructor drop stale state; presenter state is saved under the same
     * canUndo rule that onBackPressed uses.
     */
    fun onSaveInstanceState(bundle: Bundle) {
        bundle.putString("saved_section_id", currentSection?.remoteId)
        bundle.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val currentIndex = adapter.getCurrentPosition()
        val presenter = adapter.getPageViewAt(currentIndex)
        if (presenter != null && !presenter.canUndo()) {
            bundle.putBundle("section_presenter", presenter.getViewState())
            bundle.putInt("section_presenter_page", currentIndex)
        }
    }

    /**
     * Cleared after invoking, so a stored callback runs at most once per assignment.
     */
    fun runPendingCallback() {
        pendingCallback?.invoke()
        pendingCallback = null
    }

    /**
     * Read through the adapter's current page on every access.
     */
    val feedItems: List<FeedItem>?
        get() = adapter.getCurrentFeedItems()

    /**
     * Derived from the pager's current item on each read, so it follows the latest swipe.
     */
    val currentSectionId: String?
        get() = adapter.getSectionAt(viewPager.currentItem)?.remoteId

    val currentSection: Section?
        get() = adapter.getSectionAt(viewPager.currentItem)

    /**
     * canPersonalize is destructured as showOnboarding in handleNewlyAddedSection and decides
     * whether the customize sheet opens.
     */
    data class NewlyAddedSection(
            val remoteId: String,
            val canPersonalize: Boolean
    )
}
