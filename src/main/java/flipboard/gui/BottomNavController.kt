/*
 * Builds a bottom-navigation screen from one inflated layout that holds a ViewFlipper of five
 * content pages and a row of tab buttons. Each PageSlot pairs a page key, a ContentPage presenter
 * and its tab view. pagesByIndex fixes the order in which flipper children and tabs are added, so
 * an index means the same page in both. Every page switch goes through selectPage, which moves the
 * tab highlight, calls onPageExit and onPageEnter, stores the index in the shared CarouselState
 * and flips the displayed child. getFeedItems, getSection and getNavPageName answer from whichever
 * presenter is current.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import flipboard.service.AppManager
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import notification.NotificationsPage
import ads.ProfilePageView
import search.SearchPresenter
import app.sections.TocComponent

/**
 * model.targetPageIndex picks the first page and must be a key of pagesByIndex (0 to 4), or
 * construction throws; initialTargetSubTabId and initialNavFrom reach only that first onPageEnter.
 */
class BottomNavController(
    activity: FlipboardActivity,
    private val model: HomeCarouselActivity.CarouselState,
    homeCarouselPresenter: HomeCarouselView,
    initialTargetSubTabId: String?,
    initialNavFrom: String
) {
    /**
     * Inflated with no parent, so no container layout params apply; callers attach it through
     * getView.
     */
    @SuppressLint("InflateParams")
    private val bottomNavView: View =
        LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper =
        bottomNavView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNav: ViewGroup =
        bottomNavView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    private val tocPresenter = TocComponent(
        activity, model, fromBottomNavPage = true,
        appManager = AppManager.get()
    )
    private val searchPresenter = SearchPresenter(activity, viewFlipper)
    /**
     * Although lazy, this is forced during construction, because building pagesByIndex calls
     * getNotificationsPage(), which builds its slot from this presenter.
     */
    private val notificationsPresenterLazy = lazy { NotificationsPage(activity) }
    private fun getNotificationsPresenter(): NotificationsPage = notificationsPresenterLazy.value
    private val profilePresenter = ProfilePageView(activity)

    /**
     * One tab button, inflated against the tab row with attachToRoot false, so it gets the row's
     * layout params; init adds it to the row later.
     */
    private class BottomNavTabView(
        context: Context,
        parent: ViewGroup,
        @DrawableRes iconResId: Int,
        @StringRes descriptionResId: Int
    ) {
        private val rootView: View =
            LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val icon: ImageView = rootView.findViewById(R.id.bottom_nav_view_icon)
        private val dot: View = rootView.findViewById(R.id.bottom_nav_view_dot)
        private val bottomLine: View = rootView.findViewById(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(iconResId)
            // Starts dimmed to match setActive(false); selectPage then activates the chosen tab.
            icon.alpha = 0.32f
            icon.contentDescription = context.getString(descriptionResId)
        }

        fun getRootView(): View = rootView
        fun setActive(active: Boolean) {
            icon.isSelected = active
            icon.alpha = if (active) 1f else 0.32f
            // INVISIBLE rather than GONE keeps the line's space, so the tab's height stays the
            // same when it toggles.
            bottomLine.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }
        fun setDotVisible(visible: Boolean) {
            dot.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * A plain class without equals, so the comparisons in onTabClicked and selectPage check
     * identity.
     */
    private class PageSlot(
        private val pageKey: String,
        private val presenter: ContentPage,
        private val bottomNavViewHolder: BottomNavTabView
    ) {
        fun getPageKey(): String = pageKey
        fun getPresenter(): ContentPage = presenter
        fun getNavViewHolder(): BottomNavTabView = bottomNavViewHolder
    }

    private val homePage = PageSlot(
        "home", homeCarouselPresenter,
        BottomNavTabView(activity, bottomNav, R.drawable.ic_bottom_nav_home, R.string.home_title)
    )
    private val tocPage = PageSlot(
        "toc", tocPresenter,
        BottomNavTabView(activity, bottomNav, R.drawable.ic_bottom_nav_toc, R.string.following_title)
    )
    private val searchPage = PageSlot(
        "search", searchPresenter,
        BottomNavTabView(activity, bottomNav, R.drawable.ic_bottom_nav_search, R.string.explore_page_name)
    )
    private val notificationsPageLazy = lazy {
        PageSlot(
            "notifications", getNotificationsPresenter(),
            BottomNavTabView(activity, bottomNav,
                R.drawable.ic_bottom_nav_notifications, R.string.content_guide_notifications_section_display_name)
        )
    }
    /**
     * Returns the tab button for the toc page, not the page content.
     */
    fun getTocView(): View = tocPage.getNavViewHolder().getRootView()
    private fun getNotificationsPage(): PageSlot = notificationsPageLazy.value
    private val profilePage = PageSlot(
        "profile", profilePresenter,
        BottomNavTabView(activity, bottomNav, R.drawable.ic_bottom_nav_profile, R.string.profile)
    )
    /**
     * Key order sets each page's flipper child index and tab position; onNotificationsCountChanged
     * relies on 3 being notifications and handleBack on 0 being home.
     */
    private val pagesByIndex: Map<Int, PageSlot> = mapOf(
        0 to homePage,
        1 to tocPage,
        2 to searchPage,
        3 to getNotificationsPage(),
        4 to profilePage
    )

    /**
     * mapOf keeps insertion order, so this is home. It is a starting value only: the first
     * selectPage deactivates its tab but skips onPageExit, since it was never entered.
     */
    private var currentPage: PageSlot = pagesByIndex.values.first()

    /**
     * Logs only real switches, e.g. tapping search while home is shown logs method "search" and
     * nav_from "home". A re-tap logs nothing but still reaches selectPage, which refreshes the
     * page.
     */
    private fun onTabClicked(page: PageSlot, index: Int, view: View) {
        if (page != currentPage) {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
            event.set(UsageEvent.CommonEventData.method, page.getPageKey())
            event.set(UsageEvent.CommonEventData.nav_from, currentPage.getPageKey())
            event.submit(true)
        }
        selectPage(index, page)
    }

    private fun onNotificationsCountChanged(count: Int) {
        // Any positive count shows the dot, e.g. 3 shows it; 0 sets it GONE.
        pagesByIndex[3]?.getNavViewHolder()?.setDotVisible(count > 0)
    }

    init {
        // Iterates keys 0 to 4 in order, so flipper child i is page i, which is what
        // displayedChild = index in selectPage depends on.
        for ((index, page) in pagesByIndex) {
            viewFlipper.addView(page.getPresenter().view)
            val navView = page.getNavViewHolder().getRootView()
            navView.setOnClickListener { view -> onTabClicked(page, index, view) }
            bottomNav.addView(navView)
        }

        val targetIndex = model.targetPageIndex
        val targetPage = pagesByIndex[targetIndex]
            ?: throw IllegalArgumentException("Invalid page index: $targetIndex")
        selectPage(targetIndex, targetPage, firstLaunch = true, targetSubTabId = initialTargetSubTabId, navFrom = initialNavFrom)
        // Registered after the first page is chosen; each count update toggles the notifications
        // dot.
        NotificationCountWatcher.observeNotificationCount(activity, this::onNotificationsCountChanged)
    }

    /**
     * Re-selecting a page resets it by presenter type: home goes back through onBackPressed,
     * profile reloads, and the others switch to targetSubTabId. Any other presenter type is
     * ignored.
     */
    private fun refreshPage(page: PageSlot, targetSubTabId: String?) {
        when (val presenter = page.getPresenter()) {
            is HomeCarouselView -> presenter.onBackPressed()
            is TocComponent -> presenter.onTabChanged(targetSubTabId)
            is SearchPresenter -> presenter.selectTab(targetSubTabId)
            is NotificationsPage -> presenter.selectTab(targetSubTabId)
            is ProfilePageView -> presenter.refreshCurrentPage()
        }
    }

    private fun selectPage(index: Int, page: PageSlot, firstLaunch: Boolean = false, targetSubTabId: String? = null, navFrom: String? = null) {
        // Tapping the tab that is already shown refreshes that page instead of switching.
        if (!firstLaunch && page == currentPage) {
            refreshPage(currentPage, targetSubTabId)
            return
        }

        // The old tab is deactivated and exited before currentPage is replaced. On first launch
        // onPageExit is skipped, and the page is entered even when it is already currentPage.
        currentPage.getNavViewHolder().setActive(false)
        if (!firstLaunch) {
            currentPage.getPresenter().onPageExit()
        }
        currentPage = page
        // Written back to the shared state, so it always holds the index of the page on screen.
        model.targetPageIndex = index
        page.getNavViewHolder().setActive(true)
        // A null navFrom (e.g. from a re-tap through onTabClicked) is reported as "bottom_nav".
        page.getPresenter().onPageEnter(targetSubTabId, navFrom ?: "bottom_nav")
        viewFlipper.displayedChild = index
    }

    fun getView(): View = bottomNavView

    /**
     * Only the home and notifications presenters supply feed items; every other page yields null.
     */
    fun getFeedItems(): List<FeedItem>? {
        val presenter = currentPage.getPresenter()
        return when {
            presenter is HomeCarouselView -> presenter.feedItems
            presenter is NotificationsPage -> presenter.getFeedItems()
            else -> null
        }
    }

    fun getNavPageName(): String {
        return when (val presenter = currentPage.getPresenter()) {
            is HomeCarouselView -> presenter.currentSectionId ?: "bottom_nav_page_home"
            is TocComponent -> "bottom_nav_page_toc"
            is SearchPresenter -> "bottom_nav_page_search"
            is NotificationsPage -> "bottom_nav_page_notifications"
            is ProfilePageView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    fun getSection(): Section? {
        val presenter = currentPage.getPresenter()
        return when {
            presenter is HomeCarouselView -> presenter.currentSection
            presenter is NotificationsPage -> presenter.getSection()
            else -> null
        }
    }

    /**
     * Back on home is left to the carousel. On any other page it returns to home (index 0) and
     * reports the press as handled, e.g. back on search shows home and returns true.
     */
    fun handleBack(): Boolean {
        val presenter = currentPage.getPresenter()
        if (presenter is HomeCarouselView) {
            return presenter.onBackPressed()
        }
        val homePage = pagesByIndex[0]
        if (homePage != null) {
            selectPage(0, homePage)
        }
        return true
    }

    fun onActivityDestroyed() {
    }

    /**
     * An index with no page is ignored. Passing the current page's index refreshes it with
     * targetSubTabId instead of switching.
     */
    fun navigateTo(index: Int, targetSubTabId: String?, navFrom: String?) {
        val page = pagesByIndex[index] ?: return
        selectPage(index, page, targetSubTabId = targetSubTabId, navFrom = navFrom)
    }

    /**
     * Gives the caller the profile tab button to anchor education UI on, and returns whatever the
     * callback reports.
     */
    fun tryShowEducation(tryShowEdu: (View) -> Boolean): Boolean {
        return tryShowEdu(profilePage.getNavViewHolder().getRootView())
    }

    companion object
}
