/*
 * Hosts the home carousel and its bottom navigation, and routes launches that carry a navigation
 * target. Callers build the launch intent with the companion's factories, which turn a
 * LaunchAction into string and int extras. onCreate reads those extras once into the
 * activity-scoped CarouselState view model and hands that state to HomeCarouselView and
 * BottomNavController. Later intents arriving through onNewIntent go straight to the nav
 * controller. On resume, one startup prompt at most is chosen from a fixed priority chain, gated
 * by the fromFirstLaunch and fromStartup flags that onPause clears.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.ads2.BriefingLauncher
import app.ads2.IntentLauncher
import app.ads2.LocationHelper
import app.ads2.SectionStateStore
import app.ads2.UserCommSeenStore
import app.ads2.UserCommsManager
import app.experiments.SearchMoreTopicsOverrides
import flipboard.activities.FlipboardActivity
import flipboard.activities.PickerViewModelBase
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionTracker
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.service.ServiceAccountPrompts
import flipboard.service.SettingsPrefs
import flipboard.util.FlipLog
import app.di.LocaleManager
import flipboard.login.OnboardingController
import consent2.PrivacySettings
import rx.ObserverAdapter
import reactive.bind
import app.sections.TocComponent
import app.usage.UsageEventFactory
import app.util2.AndroidUtils
import java.util.LinkedHashMap

/**
 * Main activity showing the home carousel together with the bottom navigation bar.
 */
class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Set in onCreate only after the first-launch redirect check, so a finished first-launch
     * instance never initializes it or bottomNavUiPresenter.
     */
    private lateinit var homeCarouselPresenter: HomeCarouselView
    private lateinit var bottomNavUiPresenter: BottomNavController
    /**
     * Both flags are set from the launch intent in onCreate and reset in onPause, so launch
     * prompts are considered only on the first resume after a startup launch.
     */
    private var fromFirstLaunch: Boolean = false
    private var fromStartup: Boolean = false

    companion object IntentFactory {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            return buildIntent(context, navFrom)
        }

        @JvmStatic
        fun createIntentWithAction(
            context: Context,
            navFrom: String,
            action: LaunchAction?,
        ): Intent {
            return buildIntent(context, navFrom, action)
        }

        /**
         * Encodes an action as extras: the target string (create_board, section or null) and a
         * page index (TabAction 1, ContentGuideAction 2, SubTabAction 3, ViewHistoryAction 4,
         * otherwise 0). The sub-tab key carries either a sub-tab id or a content guide group id.
         * For example, CoverStoriesAction matches the SectionAction branch, giving target
         * "section", section id "auth/flipboard/coverstories" and page index 0.
         */
        fun buildIntent(
            context: Context,
            navFrom: String,
            action: LaunchAction? = null,
            sectionIdToOpen: String? = null,
        ): Intent {
            return Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(
                    "extra_home_carousel_target",
                    when (action) {
                        is LaunchAction.CreateBoardAction -> "create_board"
                        is LaunchAction.SectionAction -> {
                            // The inner putExtra runs while the when is being evaluated, so the
                            // section id is stored before the target string it belongs to.
                            putExtra("extra_home_carousel_target_section_id", action.sectionId)
                            "section"
                        }
                        else -> null
                    }
                )
                putExtra(
                    "extra_target_page_index",
                    when (action) {
                        is LaunchAction.TabAction -> {
                            putExtra("extra_target_sub_tab_id", action.subTabId)
                            1
                        }
                        is LaunchAction.SubTabAction -> {
                            putExtra("extra_target_sub_tab_id", action.subTabId)
                            3
                        }
                        is LaunchAction.ViewHistoryAction -> 4
                        is LaunchAction.ContentGuideAction -> {
                            putExtra("extra_target_sub_tab_id", action.contentGuideGroupId)
                            2
                        }
                        else -> 0
                    },
                )
                sectionIdToOpen?.let { putExtra("extra_section_id_to_open", it) }
            }
        }

        /**
         * Returns true when the back press was consumed. An open bottom sheet is dismissed first;
         * otherwise the result comes from the nav controller.
         */
        private fun handleBackPressed(activity: HomeCarouselActivity): Boolean {
            // First check if bottom sheet layout can handle the back press
            return if (activity.bottomSheetLayout.isSheetShowing()) {
                activity.bottomSheetLayout.dismissSheet()
                true
            } else {
                // If bottom sheet didn't handle it, handle it with the bottom nav controller
                activity.bottomNavUiPresenter.handleBack()
            }
        }

        /**
         * Checks prompts in priority order and shows at most one per call. If the consent prompt
         * is due, nothing else is tried. All other prompts need a startup launch that is not a
         * first launch. The "personalize_for_you" branch only records the communication as shown
         * without displaying anything.
         */
        private fun showLaunchPrompts(activity: HomeCarouselActivity) {
            // If we should be showing the GDPR notice, don't show any other prompts
            if (PrivacySettings.shouldShowConsentPrompt(activity)) {
                FlipLog.d("attempting to show GDPR consent prompt")
            } else if (!activity.fromFirstLaunch && activity.fromStartup) {
                if (OnboardingController.maybeShowPrivacyPolicyUpdate(activity)) {
                    FlipLog.d("Showing privacy policy changed dialog")
                } else if (
                    LocaleManager.isSystemLanguageEnglish() &&
                    !UserCommSeenStore.hasSeen("launch_group_magazines")
                ) {
                    UserCommsManager.showLaunchGroupMagazines(activity)
                    FlipLog.d("Showing Group Magazines EDU")
                } else if (activity.showSearchMoreTopicsHint()) {
                    FlipLog.d("Showing search more topics hint")
                } else if (LocationHelper.maybeShowPrompt(activity, "app_launch")) {
                    FlipLog.d("showing local topics prompt")
                } else if (!UserCommSeenStore.hasSeen("personalize_for_you")) {
                    UserCommsManager.markShown("personalize_for_you")
                } else if (
                    activity.bottomNavUiPresenter.tryShowEducation(
                        ViewHistoryHelper::showProfileTabTooltip
                    )
                ) {
                    FlipLog.d("Showing view history EDU")
                }
            }
        }
    }

    /**
     * Returns true only when the search feature is enabled and the tooltip has not been seen; only
     * in that case is the tooltip shown, as a side effect of also.
     */
    private fun showSearchMoreTopicsHint(): Boolean {
        return (
            SearchMoreTopicsOverrides.isMoreTopicsSearchEnabled &&
                !UserCommSeenStore.hasSeen("search_more_topics_tooltip")
                ).also { if (it) homeCarouselPresenter.updateSearchTooltip() }
    }

    /** View model shared with the presenters, obtained lazily. */
    private val viewModel: CarouselState by lazy {
        ViewModelProvider(this).get(CarouselState::class.java)
    }

    override fun createViewModel(): CarouselState {
        return viewModel
    }

    override fun getFeedItems(): List<FeedItem>? = bottomNavUiPresenter.getFeedItems()

    override fun getScreenName(): String = bottomNavUiPresenter.getNavPageName()

    override fun getSection(): Section? = bottomNavUiPresenter.getSection()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        // Forwards every result with the same "app_launch" origin used by
        // LocationHelper.maybeShowPrompt in the launch prompt chain.
        LocationHelper.onLocationSettingsResult(
            this,
            requestCode,
            resultCode,
            "app_launch"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        launchedByFlipboard = true

        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        fromFirstLaunch = intent.getBooleanExtra("from_first_launch", false)
        FlipLog.getInternal().debug("Is from first launch: $fromFirstLaunch")
        fromStartup = navFrom == "startup"
        // On first launch the carousel is never built: the user is sent to the briefing or the
        // first-launch flow, and this activity finishes before any lateinit presenter is set.
        if (FlipboardApp.getFlipboardManager().isFirstLaunch) {
            if (FlipboardApp.getFlipboardManager().isBoxerBuild) {
                BriefingLauncher.openBriefing(
                    this,
                    navFrom,
                    "briefing_plus_unknown",
                )
            } else {
                SettingsPrefs.getSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val intent = IntentLauncher.getFirstLaunchIntent(this, navFrom).apply {
                    // Copies the incoming extras, so navigation targets from the original launch
                    // go with the first-launch intent.
                    putExtras(getIntent())
                }
                startActivity(intent)
            }
            finish()
            return
        }
        setBottomSheetEnabled(true)

        // Runs only on the first creation for this view model; after a configuration change the
        // stored target page and section id are kept rather than read again from the intent.
        viewModel.init {
            targetPageIndex =
                AndroidUtils.consumeIntExtra(intent, "extra_target_page_index", 0)
            target = AndroidUtils.consumeStringExtra(intent, "extra_home_carousel_target")
            targetSectionId = AndroidUtils.consumeStringExtra(intent, "extra_home_carousel_target_section_id")
        }

        homeCarouselPresenter = HomeCarouselView(this, viewModel, savedInstanceState)
        // Get the optional sub-tab ID from the intent
        val subTabId: String? = intent.getStringExtra("extra_target_sub_tab_id")

        // The controller takes the carousel presenter and the shared view model, so both
        // presenters must exist before setContentView uses the controller's view.
        bottomNavUiPresenter = BottomNavController(this, viewModel, homeCarouselPresenter, subTabId, navFrom)
        setContentView(bottomNavUiPresenter.getView())

        touchEnabled = false

        addOnBackPressedListener({ handleBackPressed(this) })
        if (AndroidUtils.consumeStringExtra(intent, "launch_from") == "widget") {
            UsageEventFactory.submitWidgetEvent(intent, "auth/flipboard/coverstories", null, null)
        }
        val user = FlipboardApp.getFlipboardManager().currentUser
        // Refresh is requested only when the user object reports it is due for the current
        // wall-clock time.
        if (user.shouldRefreshUserInfo(System.currentTimeMillis())) {
            user.refreshUserInfo(null)
        }

        // Check if we have a section ID to open
        val sectionIdToOpen = AndroidUtils.consumeStringExtra(intent, "extra_section_id_to_open")
        if (sectionIdToOpen != null) {
            SectionLauncher
                .fromSectionIdWithUsage(sectionIdToOpen)
                .startActivity(this, navFrom)
        }
    }

    override fun onDestroy() {
        // Guards against the early finish() path in onCreate, where the controller was never
        // assigned.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.onActivityDestroyed()
        }
        super.onDestroy()
    }

    /**
     * Only the page index, sub-tab id and origin are read here; the create-board target and
     * section id extras are applied only through onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val targetPage = AndroidUtils.consumeIntExtra(intent, "extra_target_page_index", 0)
        val subTabId = AndroidUtils.consumeStringExtra(intent, "extra_target_sub_tab_id")
        val from = AndroidUtils.consumeStringExtra(intent, "flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.navigateTo(
                targetPage,
                subTabId,
                from
            )
        }
    }

    override fun onPause() {
        fromFirstLaunch = false
        fromStartup = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        ServiceAccountPrompts.checkAppRating()

        // Posting runs the prompt chain after onResume returns. If onPause runs first, both flags
        // are already false, so only the consent check can act.
        contentContainer.post { showLaunchPrompts(this) }

        // A new subscription is made on each resume and bound to the activity. Only the
        // "follow_tab_tip_id" id triggers showing that tip anchored to the table-of-contents view.
        UserCommsManager
            .seenSubject
            .hide()
            .bind(this)
            .doOnNext { seenId: String ->
                if (seenId == "follow_tab_tip_id") {
                    UserCommsManager.showUserCommById(
                        this@HomeCarouselActivity,
                        "follow_tab_tip_id",
                        bottomNavUiPresenter.getTocView()
                    )
                }
            }
            .subscribe(ObserverAdapter<String>())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Pending work from the carousel presenter runs here, once fragments have resumed.
        homeCarouselPresenter.runPendingCallback()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * ViewModel holding the target page and the shared table-of-contents state.
     */
    class CarouselState : PickerViewModelBase(), SectionStateStore, TocComponent.TocModel {
        /**
         * Guard read by init; once true, later init blocks are ignored for this instance's
         * lifetime.
         */
        private var initialized = false

        /**
         * The LinkedHashMap instances keep sections in insertion order when iterated; callers
         * mutate them directly through the getters.
         */
        private val sectionViewStates: MutableMap<Section, SectionTracker> = LinkedHashMap()

        private val sectionNames: MutableMap<Section, String> = LinkedHashMap()

        private val sectionEnabled: MutableMap<Section, Boolean> = LinkedHashMap()

        /**
         * Set only through setAllEnabled and reported by isActive.
         */
        private var active: Boolean = false

        override fun getKey(): String = "home_carousel"

        override fun getSectionViewStates(): MutableMap<Section, SectionTracker> = sectionViewStates

        override fun getSectionNames(): MutableMap<Section, String> = sectionNames

        override fun getSectionEnabled(): MutableMap<Section, Boolean> = sectionEnabled

        override fun isActive(): Boolean = active

        override fun setAllEnabled(enabled: Boolean) {
            active = enabled
        }

        override var sectionFilter: TocComponent.SectionFilter = TocComponent.SectionFilter.ALL

        override var isReorderable: Boolean = false

        override var sortOrder: TocComponent.SortOrder = TocComponent.SortOrder.USER_DEFINED

        override var searchText: CharSequence = ""

        /** Target page index to scroll to. */
        var targetPageIndex: Int = 0
        /**
         * Either "create_board", "section" or null, as written by buildIntent.
         */
        var target: String? = null

        /** Optional id of the section to target. */
        var targetSectionId: String? = null

        /** Runs [initialization] only the first time it is called. */
        fun init(initialization: CarouselState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    /**
     * Where to navigate when the activity is opened.
     */
    sealed class LaunchAction {
        /** Opens the cover stories section. */
        class CoverStoriesAction : SectionAction("auth/flipboard/coverstories")

        /** Opens page 1, optionally at the sub-tab [subTabId]. */
        class TabAction(val subTabId: String? = null) : LaunchAction()

        /** Opens page 3, optionally at the sub-tab [subTabId]. */
        class SubTabAction(val subTabId: String? = null) : LaunchAction()

        /**
         * Sets the target to "create_board" and leaves the page index at 0.
         */
        class CreateBoardAction : LaunchAction()

        /** Opens the section with the given id. */
        open class SectionAction(val sectionId: String) : LaunchAction()

        /** Opens page 2, optionally for the given content guide group. */
        class ContentGuideAction(val contentGuideGroupId: String? = null) : LaunchAction()

        /** Opens page 4. */
        class ViewHistoryAction : LaunchAction()
    }
}
