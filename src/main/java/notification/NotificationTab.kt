/*
 * Lists the notification tabs. Each tab has two forms of its feed path, a tab id, string resources
 * for its title and empty state, and a usage event type. The alternative path has the same
 * segments, with the slashes after curator escaped as %2F. findByTabId maps an incoming id to its
 * tab, falling back to ACTIVITY when the id is null or matches no tab.
 */
package notification

import androidx.annotation.StringRes
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent

/**
 * 通知页面，tab 集合
 */
enum class NotificationTab(
    val feedId: String,
    val alternativeFeedId: String,
    private val tabId: String,
    @StringRes val tabTitleResId: Int,
    @StringRes val emptyStateTextResId: Int,
    @StringRes val emptyStateSubTextResId: Int,
    val usageType: UsageEvent.EventDataType
) {
    /**
     * ACTIVITY and CONVERSATIONS share the social empty-state strings, while CONTENT has its own.
     */
    ACTIVITY(
        "auth/flipboard/curator/notifications/tab/activity2",
        "auth/flipboard/curator%2Fnotifications%2Ftab%2Factivity2",
        "activity",
        R.string.notifications_category_activity,
        R.string.notifications_empty_state_social_message,
        R.string.notifications_empty_state_social_description,
        UsageEvent.EventDataType.notification_activity
    ),
    CONVERSATIONS(
        "auth/flipboard/curator/notifications/tab/conversations",
        "auth/flipboard/curator%2Fnotifications%2Ftab%2Fconversations",
        "conversations",
        R.string.notifications_category_replies,
        R.string.notifications_empty_state_social_message,
        R.string.notifications_empty_state_social_description,
        UsageEvent.EventDataType.notification_conversations
    ),
    CONTENT(
        "auth/flipboard/curator/notifications/tab/content",
        "auth/flipboard/curator%2Fnotifications%2Ftab%2Fcontent",
        "content",
        R.string.notifications_category_content,
        R.string.notifications_empty_state_content_message,
        R.string.notifications_empty_state_content_description,
        UsageEvent.EventDataType.notification_content
    );

    companion object {
        /**
         * For example, "content" returns CONTENT, while null or "foo" returns ACTIVITY. The match
         * is exact and case-sensitive.
         */
        fun findByTabId(tabId: String?): NotificationTab {
            return entries.find { it.tabId == tabId } ?: ACTIVITY
        }
    }
}
