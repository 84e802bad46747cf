/*
 * Supplies the pages of the tablet table of contents flip view: an optional cover, then a page
 * with the sections grid, the account header and the search, notifications and refresh buttons. A
 * remote config value decides whether the cover exists, and the companion derives the page count
 * and indices from it on every read. instantiateItem maps positions onto the two views built at
 * construction. The header is filled from the current user at construction and again on each
 * onboarding state event. Session events of type UserRequest2 update the notifications badge, and
 * the open methods show the profile, notifications or search dialog on the activity.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.service.FlipboardManager
import flipboard.service.UserRequest2
import flipboard.service.UserSession
import flipboard.util.ImageLoader
import flipboard.login.OnboardingController
import androidx.viewpager.widget.PagerAdapter as FlipAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import profile.ProfileFragment
import rx.bindTo
import app.sections.TocComponent
import app.util.StringFormatter

/**
 * Adapter for the tablet ToC [flipboard.flip.FlipView]: an optional cover page followed by the
 * page with the user's sections.
 */
internal class CoverPagerAdapter(private val activity: FlipboardActivity, model: TabletTocActivity.TocViewModel, root: ViewGroup) : FlipAdapter() {
    /**
     * Both pages are inflated once, unattached to root, and reused; the adapter never creates more
     * than these two views.
     */
    private val coverPage: CoverPage = (activity.layoutInflater.inflate(R.layout.tablet_cover_page, root, false) as CoverPage).apply { bindViews() }
    private val tocView: View = activity.layoutInflater.inflate(R.layout.tablet_toc, root, false)
    private val avatarView: ImageView = tocView.findViewById(R.id.toc_page_avatar)
    private val userNameView: FLTextView = tocView.findViewById(R.id.toc_page_user_name)
    private val userInfoView: FLStaticTextView = tocView.findViewById(R.id.toc_page_user_info)
    val notificationsBadge: View = tocView.findViewById(R.id.toc_page_notifications_badge)

    init {
        // Bind the ToC view and its components.
        val tocContainer = tocView.findViewById<ViewGroup>(R.id.toc_page_sections_container)
        // Builds the tablet sections grid with ten columns and places its view inside the
        // container.
        val tocPresenter = TocComponent(activity, model, false, isTablet = true, columnCount = 10)
        tocContainer.addView(tocPresenter.view)
        // Keep the user views up to date.
        bindUser(FlipboardManager.instance.currentUser)
        // Rebinds the header on every onboarding state event; like the badge subscription below,
        // it is bound to the root view.
        OnboardingController._onboardingStateConflatedSubject.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { bindUser(FlipboardManager.instance.currentUser) }
                .bindTo(root).subscribe()
        // Only UserRequest2 events pass. The badge shows when the unread count is above zero, so a
        // count of 0 hides it.
        UserSession.sectionEvents
                .filter { it is UserRequest2 }
                .map { it as UserRequest2 }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { notificationsBadge.visibility = if (FlipboardManager.instance.currentUser.unreadNotificationCount > 0) View.VISIBLE else View.GONE }
                .bindTo(root).subscribe()


        // Bind various buttons to their behaviors.
        tocView.findViewById<View>(R.id.toc_page_account).setOnClickListener(this::onProfileClick)
        tocView.findViewById<View>(R.id.toc_page_search).setOnClickListener(this::onSearchClick)
        tocView.findViewById<View>(R.id.toc_page_notifications_container).setOnClickListener(this::onNotificationsClick)
        tocView.findViewById<View>(R.id.toc_page_refresh).setOnClickListener {
            tocPresenter.refreshAllSections()
        }
    }

    private fun onProfileClick(view: View) {
        openProfile()
    }

    private fun onSearchClick(view: View) {
        openSearch(null)
    }

    private fun onNotificationsClick(view: View) {
        openNotifications(null)
    }

    override fun getCount(): Int {
        // Two pages with a cover and one without. The value is read live from remote config, so
        // the count follows the config each time it is asked.
        return if (isCoverConfigured) 2 else 1
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages serve as their own keys, so a view matches only itself.
        return view == obj
    }

    /**
     * Handles instantiating cover and ToC pages based on their position. Has the side effect of
     * adding the pages to the given `container` as well.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // With a cover, position 0 is the cover and 1 is the sections page. Without one,
        // coverPageIndex is -1 and never matches, so 0 is the sections page and any other position
        // throws.
        val page = when (position) {
            coverPageIndex -> coverPage
            tilesPageIndex -> tocView
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Maps positions to pages the same way instantiateItem does.
        val page = when (position) {
            coverPageIndex -> coverPage
            tilesPageIndex -> tocView
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.removeView(page)
    }

    fun openProfile() {
        // Each open method shows a new dialog fragment on the activity under a fixed tag; a null
        // sub-tab is passed through to the page.
        ProfileFragment().show(activity, "profile")
    }

    fun openNotifications(targetSubTabId: String?) {
        NotificationsFragment.newInstance(targetSubTabId).show(activity, "notifications")
    }

    fun openSearch(targetSubTabId: String?) {
        SearchDialogFragment.newInstance(targetSubTabId).show(activity, "search")
    }

    fun bindUser(userSession: UserSession) {
        // Without a Flipboard account, the header shows an edit-account title, a username
        // placeholder and the default avatar.
        if (userSession.isFlipboardAccountMissing()) {
            val resources = activity.resources
            userNameView.text = resources.getString(R.string.fl_account_edit_title)
            userInfoView.text = resources.getString(R.string.flipboard_account_username_placeholder_text)
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(R.drawable.avatar_default)
        } else {
            // Assumes the session holds an account for the "flipboard" service whenever
            // isFlipboardAccountMissing is false; if that lookup returns null, this throws.
            val account = userSession.findAccountByService("flipboard")!!
            if (account.icon == null) {
                avatarView.setImageResource(R.drawable.avatar_default)
            } else {
                // Loads the icon cropped to a circle, showing the default avatar until it arrives.
                ImageLoader.newBuilder(activity)
                        .circleCrop()
                        .placeholder(R.drawable.avatar_default)
                        .load(account.icon)
                        .into(avatarView)
            }
            userNameView.text = account.name
            val magazines = userSession.allMagazines
            if (!magazines.isEmpty()) {
                val n = magazines.size
                // Picks the string by count: 1 gives n_magazine, while 3 gives n_magazines
                // formatted with 3.
                val formatString = activity.resources.getString(if (n == 1) R.string.n_magazine else R.string.n_magazines)
                userInfoView.text = StringFormatter.format(formatString, n)
                userInfoView.visibility = View.VISIBLE
            } else {
                // With no magazines, the info line is hidden rather than showing a zero count.
                userInfoView.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Any value other than "no_cover", such as "open_on_tiles", keeps the cover page.
         */
        private val isCoverConfigured: Boolean
            get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        private val coverPageIndex: Int
            get() = if (isCoverConfigured) 0 else -1

        /**
         * Public so the presenter can jump to the sections page: 1 with a cover, 0 without.
         */
        val tilesPageIndex: Int
            get() = if (isCoverConfigured) 1 else 0
    }
}
