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
import flipboard.gui.board.BoardPersonalizer
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.EditHomeDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.SectionUiHelper
import flipboard.io.SectionsManager
import flipboard.io.SectionsResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TopicInfo
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.RetryableException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import helpers.AccountHelper
import helpers.TooltipHelper
import helpers.UsageHelper

import java.util.concurrent.atomic.AtomicReference

import rxutil.LifecycleBinder
import rxutil.NoOpObserver

import theme.ColorHelper

import timeutil.toMs

import toolkit.ActivityEventBus
import app.util.Extensions

import tracking.UsageTracker

import upsell.UpsellActivity

import widgets.MagazineHelper
import widgets.RetryDialog

class HomeCarouselView(
        activity: FlipboardActivity,
        model: HomeCarouselActivity.State,
        savedInstanceState: Bundle?
) : ContentPage {

    companion object {
        private var lastRefreshTime = 0L
    }

    internal val activity: FlipboardActivity
    @SuppressLint("InflateParams")
    private val contentView: View
    internal val viewPager: HomeCarouselViewPager
    internal val headerWrapper: View
    internal val titleSlider: SlidingTitleLayout
    private val editHomeButton: View
    val adapter: HomeCarouselAdapter
    internal var searchTooltipEnabled = false
    internal var wasPaused = false

    internal var pendingCallback: (() -> Unit)? = null

    // Section that was just added and should be scrolled to
    internal var newlyAddedSection: NewlyAddedSection? = null

    internal var sectionsLoaded = false
    override val view: View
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

        if (savedInstanceState != null) {
            val restoreTimestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            if (SystemClock.elapsedRealtime() - restoreTimestamp < AppConfig.current().maxStateRestoreAgeSeconds.toMs()) {
                restoredSectionId = savedInstanceState.getString("saved_section_id")
                val sectionPresenterBundle = savedInstanceState.getBundle("section_presenter")
                if (sectionPresenterBundle != null) {
                    sectionPresenterPageToRestore = savedInstanceState.getInt("section_presenter_page")
                    sectionPresenterBundleToRestore = sectionPresenterBundle
                }
            }
        }

        val toggleState = AtomicReference<Boolean?>(true)
        adapter = HomeCarouselAdapter(activity, model, viewPager, titleSlider, this::onScrollPositionChanged, { info: TopicInfo -> createBoard(info) }, BringToFrontToggle(toggleState, this))
        adapter.restorePresenterState(sectionPresenterBundleToRestore?.let { bundle -> sectionPresenterPageToRestore?.let { position -> Pair(position, bundle) } })
        viewPager.setAdapter(adapter)
        viewPager.setPageMargin(activity.getResources().getDimensionPixelOffset(R.dimen.item_space))
        viewPager.setPageMarginDrawable(ColorDrawable(ColorHelper.getThemeColor(activity, R.attr.backgroundDefault)))

        editHomeButton.setOnClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, "edit_home")
            event.submit()
            EditHomeDialog(this.activity, UsageEvent.MethodEventData.home_carousel).show()
        }

        contentView.post(Runnable { onRestoreSelection(model, restoredSectionId) })
        SectionUiHelper.setupRootView(activity, contentView)

        // Reload sections when setup completes
        LifecycleBinder.bind(SectionsManager.events(), activity).t0 { event ->
            if (event is SectionsManager.Event.SetupComplete) {
                reloadSections(onComplete = SetupCompleteAction(this))
            }
        }

        // Refresh at most once every 15 minutes
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastRefreshTime > 15 * 60 * 1000 && FlipboardManager.instance().user().isReady()) {
            SectionsManager.instance.refresh()
            lastRefreshTime = currentTime
        }

        // Page listener
        viewPager.c(object : ViewPager.OnPageChangeListener {
            private var lastPosition: Int = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(sectionPosition: Int) {
                // Notify the presenters that the visible page changed
                if (lastPosition != sectionPosition) {
                    adapter.presenterAt(lastPosition)?.setPageVisible(false, false)
                    adapter.presenterAt(sectionPosition)?.setPageVisible(activity.isInForeground(), false)
                    lastPosition = sectionPosition
                    if (sectionPosition == adapter.createBoardPosition()) {
                        adapter.createBoardPage()?.onSelected()
                    }
                    if (sectionsLoaded) {
                        if (sectionPosition == adapter.createBoardPosition()) {
                            model.pageType = "create_board"
                            model.sectionId = null
                        } else {
                            model.pageType = "section"
                            model.sectionId = if (sectionPosition == 0) null else adapter.sectionAt(sectionPosition)?.sectionId()
                        }
                    }
                    TooltipHelper.onPageChanged(activity, titleSlider.getCurrentSelected())
                }
            }
        })

        LifecycleBinder.bind(
                ActivityEventBus.events()
                        .filter { it.activity() === activity }
                        .doOnNext { it: ActivityEventBus.Event ->
                            if (it is ActivityEventBus.Event.Resumed) {
                                adapter.onResume()
                                if (wasPaused) {
                                    adapter
                                            .presenterAt(adapter.currentPosition())
                                            ?.refresh()
                                    wasPaused = false
                                }
                            } else if (it is ActivityEventBus.Event.Paused) {
                                wasPaused = true
                            }
                        },
                activity
        ).s0()

        view = contentView
    }

    private fun onRestoreSelection(model: HomeCarouselActivity.State, restoredSectionId: String?) {
        val sectionId = when (model.pageType) {
            "section" -> model.sectionId
            "create_board" -> {
                viewPager.setPosition(adapter.createBoardPosition(), false)
                null
            }
            else -> restoredSectionId ?: "auth/flipboard/coverstories"
        }
        reloadSections(sectionId)
    }

    internal fun createBoard(info: TopicInfo) {
        if (AccountHelper.isAnonymous()) {
            UsageTracker.trackPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = PromptDialog.create(activity, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines)
            dialog.setPositiveButton(R.string.continue_button) {
                UsageTracker.trackPromptAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingCallback = ShowTopicAction(this, info)
                AccountLoginActivity.launch(
                        activity,
                        "boards",
                        startInSignUp = false,
                        requestCode = 1337,
                        onResult = LoginResultHandler(this)
                )
            }
            dialog.setNegativeButton(R.string.not_now_button)
            dialog.show()
            return
        } else if (info is BoardsRecyclerView.CustomBoardInfo) {
            if (FeatureFlags.shouldShowUpsell()) {
                UpsellActivity.start(activity, "home_carousel")
            } else {
                CreateCustomMagazineActivity.start(
                        activity,
                        CreateCustomMagazineActivity.Mode.Board,
                        true,
                        usageAction = "home_carousel",
                        resultId = 1338,
                        remoteid = info.remoteid
                )
            }
        } else {
            val creatingDialog = LoadingDialogFragment()
            creatingDialog.setMessage(R.string.loading)
            creatingDialog.show(activity, "creating_board")

            Extensions.observeOnMain(
                    Extensions.subscribeOnIo(if (info.isTopic()) {
                        FlipboardManager.instance().apiClient().boardsClient()
                                .createBoard(info.title, info.remoteid, listOf(info.remoteid))
                                .e0 { Section(it) }
                                .doOnNext(CarouselSectionConsumer(info))
                                .doOnError { it.printStackTrace() }
                    } else {
                        io.reactivex.rxjava3.core.Observable.d0(Section(info.remoteid, "board", info.title, info.service, null, false))
                    }).flatMap { section: Section ->
                        UsageHelper.createEvent(UsageEvent.EventAction.exit)
                                .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()

                        section.meta().getRootTopic()?.let { rootTopic ->
                            FlipboardManager.instance().user().findSection(rootTopic)?.let { pageboardSection ->
                                if (!pageboardSection.isFollowed()) {
                                    FlipboardManager.instance().user().followSection(pageboardSection, true, true, "find_your_passion", null, null, null, null)
                                }
                            }
                        }

                        SectionsManager.addSection(section, "board_creation")
                                .doOnNext(AddToHomeSuccessConsumer(this, section, info))
                                .doOnError(AddToHomeErrorConsumer(section))
                    }
            )
                    .y { creatingDialog.dismiss() }
                    .doOnError { e: Throwable ->
                        if (e is RetryableException) {
                            RetryDialog.show(activity, info.title, RetryShowTopicAction(this, info))
                        } else {
                            AlertDialogFragment().let { dialog ->
                                dialog.setTitle(R.string.compose_upload_failed_title)
                                dialog.setMessage(R.string.please_try_again_later)
                                dialog.show(activity, "error_creating_board")
                                e.printStackTrace()
                            }
                        }
                    }
                    .b(NoOpObserver())
        }
    }

    internal fun onScrollPositionChanged(position: Float) {
        editHomeButton.alpha = 1f - Extensions.clamp(position, 0f, 0.8f)
        editHomeButton.visibility = if (position >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    private fun reloadSections(sectionId: String? = null, onComplete: (() -> Unit)? = null) {
        Extensions.observeOnMain(Extensions.subscribeOnIo(SectionsManager.loadSections()))
                .doOnNext { (sections): SectionsResult ->
                    val isOnCreatePage = adapter.currentPosition() == adapter.createBoardPosition()
                    val section = adapter.sectionAt(adapter.currentPosition())
                    adapter.setSections(sections)
                    sectionsLoaded = true

                    if (sectionId != null) {
                        val index: Int = adapter.positionOf(sectionId)
                        if (index != -2) {
                            viewPager.setPosition(index, false)
                        }
                    } else {
                        // Reset the current position if user was on create new page
                        if (isOnCreatePage) {
                            viewPager.setPosition(adapter.createBoardPosition(), false)
                            // Set current position to the same as before
                        } else {
                            section?.sectionId()?.let { id ->
                                val index = adapter.indexOfSection(id, false)
                                if (index in 0 until sections.size) {
                                    viewPager.setPosition(index, false)
                                }
                            }
                        }
                    }

                    onComplete?.invoke()
                }
                .doOnError { obj: Throwable? -> obj!!.printStackTrace() }
                .b(NoOpObserver())
    }

    internal fun handleNewlyAddedSection() {
        newlyAddedSection?.let { (remoteId: String, showOnboarding: Boolean) ->
            newlyAddedSection = null
            viewPager.setPosition(adapter.createBoardPosition(), false)
            viewPager.smoothScrollTo(adapter.positionOf(remoteId), 1500) {
                val section = adapter.sectionAt(viewPager.currentItem)
                if (showOnboarding && section != null) {
                    section.setPendingPersonalization(true)
                    BoardPersonalizer.start(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion")
                } else if (section?.needsRefresh() == true) {
                    Extensions.subscribeOnIo(FlipboardManager.instance().apiClient().refreshSection(section))
                            .b(NoOpObserver())
                }
            }
        }
    }

    fun updateSearchTooltip() {
        if (sectionsLoaded) {
            searchTooltipEnabled = false
            // Show tooltip for search
            if (SectionsManager.instance.searchCount() == 0) {
                TooltipHelper.show(activity, "search_more_topics_tooltip", titleSlider.titleViewAt(adapter.createBoardPosition())) { }
            }
        } else {
            searchTooltipEnabled = true
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            1338 -> if (resultCode == Activity.RESULT_OK && intent != null) {
                val magazineId = intent.getStringExtra("magazine_id") ?: throw IllegalArgumentException("Required value was null.")
                val addToHome = intent.getBooleanExtra("add_to_home", false)
                val wasGroup = intent.getBooleanExtra("magazine_was_group", false)
                if (addToHome) {
                    viewPager.setPosition(adapter.createBoardPosition(), false)
                    viewPager.smoothScrollTo(adapter.positionOf(magazineId), 1500)
                }
                if (wasGroup) {
                    FlipboardManager.instance().user().magazines.find { magazine: Magazine -> magazine.remoteid == magazineId }?.let { magazine ->
                        MagazineHelper.inviteContributors(magazine, activity, null, "magazine_create")
                    }
                }
            }
        }
    }

    override fun onEnter(application: String?, nav: String?) {
        if (!entered) {
            entered = true
            Bundle().let {
                it.putString("source", nav)
                FlipboardManager.instance().analytics().logEvent("home_carousel_enter", it)
            }
            adapter.setActive(true)
        }
    }

    override fun onExit() {
        if (entered) {
            entered = false
            adapter.setActive(false)
        }
    }

    fun onBackPressed(): Boolean {
        val presenter = adapter.presenterAt(adapter.currentPosition())
        if (presenter != null && !presenter.isAtRoot()) {
            presenter.goBack()
        } else if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            return false
        }
        return true
    }

    fun onSaveInstanceState(bundle: Bundle) {
        bundle.putString("saved_section_id", currentSection?.sectionId())
        bundle.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val currentIndex = adapter.currentPosition()
        val presenter = adapter.presenterAt(currentIndex)
        if (presenter != null && !presenter.isAtRoot()) {
            bundle.putBundle("section_presenter", presenter.saveState())
            bundle.putInt("section_presenter_page", currentIndex)
        }
    }

    fun runPendingCallback() {
        pendingCallback?.invoke()
        pendingCallback = null
    }

    val feedItems: List<FeedItem>?
        get() = adapter.feedItems()

    val currentSectionId: String?
        get() = adapter.sectionIdAt(viewPager.currentItem)

    val currentSection: Section?
        get() = adapter.sectionAt(viewPager.currentItem)

    data class NewlyAddedSection(
            val remoteId: String,
            val canPersonalize: Boolean
    )
}
