/*
 * Builds the notifications screen: a tabbed ViewPager2 with one page per NotificationTab entry,
 * plus a settings button and a refresh button. The TabLayoutMediator sets the tab titles. Tab
 * switches and reselections are sent as usage events. Most public calls reach the page holder
 * currently shown, found through ViewPager2Helper, and return null or do nothing when none is
 * found. onPageEnter may jump to a tab before it logs entry, so the logged type names the tab
 * actually shown.
 */
package notification

import android.view.View
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.notify.NotificationHelper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContentPage
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import pager.ViewPager2Helper

class NotificationsPage(private val activity: FlipboardActivity) : ContentPage {

    private val container: FrameLayout = FrameLayout(activity)
    private val tabLayout: TabLayout
    private val viewPager: ViewPager2

    init {
        // Inflated against the container for layout params but not attached to it; it is added as
        // the last step of init.
        val view = activity.layoutInflater.inflate(
            R.layout.notifications_container_layout,
            container, false
        )
        tabLayout = view.findViewById(R.id.notification_tab_layout)
        viewPager = view.findViewById(R.id.notification_pager)
        viewPager.adapter = NotificationsPagerAdapter(activity)
        // Tabs follow NotificationTab.entries order, the same order the pager adapter uses, so a
        // tab position equals the enum ordinal.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.setText(NotificationTab.entries[position].tabTitleResId)
        }.attach()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // TabLayout calls onTabUnselected before onTabSelected, so on a switch this already
            // holds the tab just left; it starts at 0.
            private var unselectedPosition = 0

            private fun track(
                tabPositionSelected: Int,
                tabPositionUnselected: Int,
                selected: Boolean
            ) {
                // type names the tab selected and target_id the other tab; success is true for a
                // switch and false for a reselection.
                UsageEvent.create(
                    UsageEvent.EventAction.tap_action,
                    UsageEvent.EventCategory.general
                )
                    .set(
                        UsageEvent.CommonEventData.type,
                        NotificationTab.entries[tabPositionSelected].usageType
                    )
                    .set(
                        UsageEvent.CommonEventData.target_id,
                        NotificationTab.entries[tabPositionUnselected].usageType
                    )
                    .set(UsageEvent.CommonEventData.success, selected)
                    .submit()
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                track(tab.position, unselectedPosition, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                unselectedPosition = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // On reselect, selectedTabPosition equals tab.position, so both fields name the
                // same tab; the visible list then scrolls to its top.
                track(tab.position, tabLayout.selectedTabPosition, false)
                (ViewPager2Helper.findCurrentViewHolder(viewPager) as NotificationsPageHolder?)?.scrollToTop()
            }
        })

        view.findViewById<View>(R.id.notification_sub_tab_settings).setOnClickListener {
            FLPreferenceActivity.open(activity, FLPreferenceActivity.TargetScreen.PushNotifications)
        }

        view.findViewById<View>(R.id.notification_refresh_button).setOnClickListener {
            // Refreshes every tab's feed, not only the visible one.
            NotificationsRepository.getInstance().refreshAll()
        }

        container.addView(view)
    }

    override fun onPageEnter(tabID: String?, navFrom: String?) {
        NotificationHelper.clearAll(activity)
        // Only an entry from a push notification switches tab; findByTabId maps tabID to an enum
        // whose ordinal is the tab index.
        if (navFrom == "push_notification") {
            tabLayout.selectTab(
                tabLayout.getTabAt(
                    NotificationTab.findByTabId(tabID).ordinal
                )
            )
        }

        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        )
            .set(
                UsageEvent.CommonEventData.type,
                NotificationTab.entries[tabLayout.selectedTabPosition].usageType
            )
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    /**
     * Only the visible page records its newest item here; other pages do it when their view
     * detaches.
     */
    override fun onPageExit() {
        (ViewPager2Helper.findCurrentViewHolder(viewPager) as NotificationsPageHolder?)?.updateLastSeen()
    }

    override val view: View get() = container

    /**
     * Returns only the items now on screen, or null when no page holder is found.
     */
    fun getFeedItems(): List<FeedItem>? =
        (ViewPager2Helper.findCurrentViewHolder(viewPager) as NotificationsPageHolder?)?.getFeedItems()

    fun getSection(): Section? =
        (ViewPager2Helper.findCurrentViewHolder(viewPager) as NotificationsPageHolder?)?.getSection()

    /**
     * A null tabID keeps the current tab and scrolls its list to the top instead.
     */
    fun selectTab(tabID: String?) {
        if (tabID != null) {
            tabLayout
                .selectTab(tabLayout.getTabAt(NotificationTab.findByTabId(tabID).ordinal))
        } else {
            (ViewPager2Helper.findCurrentViewHolder(viewPager) as NotificationsPageHolder?)?.scrollToTop()
        }
    }
}
