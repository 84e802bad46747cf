/*
 * Records viewed items into the history database and clears it after the user confirms. It shows
 * one-time education tooltips about history and sends usage events for these actions. Shared
 * preference flags tie the parts together. The has-items flag is set on insert and reset on clear.
 * The two seen flags stop the tooltips from showing again, and the error handlers remove them when
 * a user-comms message fails. A config switch picks either a local popover or the user-comms API
 * to show a tooltip.
 */
package flipboard.history

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.core.content.edit
import app.ads2.ActionTracker
import app.ads2.UserCommsManager
import dialog.AlertDialogBuilder
import app.feed.AuthorInfo
import app.feed.FeedItem2
import app.feed.Post
import app.feed.SectionItem
import app.feed.Video
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getSettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.ItemType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.util2.AndroidUtils

object ViewHistoryHelper {
    @JvmStatic
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // Conversion and insert run in a coroutine off the caller's thread. The has-items flag is
        // set only after an insert, so items that are filtered out never enable the tooltips.
        GlobalScope.launch {
            ViewHistoryEntity.fromFeedItem(item)?.let {
                val db = ViewHistoryDatabase.getInstance()
                db.viewHistoryDao().insertViewHistory(it)
                getSettingsPrefs().edit().putBoolean(VIEW_HISTORY_HAS_ITEMS, true).apply()
            }
        }
    }

    private const val VIEW_HISTORY_HAS_ITEMS = "view_history_has_items"
    private const val VIEW_HISTORY_EDU_SEEN = "view_history_edu_seen"
    private const val VIEW_HISTORY_HOME_EDU_SEEN = "view_history_home_edu_seen"
    /**
     * The home tooltip needs the general history conditions plus its own unseen flag.
     */
    private fun shouldShowHomeEdu(): Boolean {
        return shouldShowEdu() && !getSettingsPrefs().getBoolean(VIEW_HISTORY_HOME_EDU_SEEN, false)
    }

    private fun shouldShowEdu(): Boolean {
        // The tooltip is eligible only once history exists and the user has not yet seen it.
        return !getSettingsPrefs().getBoolean(VIEW_HISTORY_EDU_SEEN, false) && getSettingsPrefs().getBoolean(VIEW_HISTORY_HAS_ITEMS, false)
    }

    private fun showTooltip(view: View, text: Int, itemType: ItemType) {
        // The mutable holder is shared by the show step and the exit callback. It stays null until
        // the popover is shown, so time_spent is left out if that never happens.
        val tooltipShownAtTime = Ref.ObjectRef<Long?>()
        val context: Context = view.context
        // Posting defers building the popover to the view's message queue rather than running it
        // inline.
        view.post { showTooltipOnPost(context, view, text, tooltipShownAtTime, itemType) }
    }

    private fun showTooltipOnPost(context: Context, view: View, text: Int, tooltipShownAtTime: Ref.ObjectRef<Long?>, itemType: ItemType) {
        val tooltip = PopoverWindow(
            context, view, PopoverWindow.Orientation.VERTICAL, true, AndroidUtils.getColorById(context, android.R.color.transparent),
            text,
            null, true, {
                // Whichever tooltip is dismissed, this always marks the home tooltip seen.
                persistHomeEduSeen()

                // trigger usage event analytics on exit
                val exitTooltip = UsageEvent.create(EventAction.exit, EventCategory.user_comm)
                exitTooltip[CommonEventData.type] = EventDataType.tooltip
                exitTooltip[CommonEventData.item_type] = itemType
                // time_spent is the gap in milliseconds between showing and exiting.
                tooltipShownAtTime.element?.let {
                    exitTooltip[CommonEventData.time_spent] = System.currentTimeMillis() - it
                }
                exitTooltip.submit(false)
                Unit
            }
        )
        tooltip.isOutsideTouchable = true
        tooltip.dismissOnContentTap = true
        tooltip.show()
        // The show time is recorded after show() returns, and the exit callback reads it later.
        tooltipShownAtTime.element = System.currentTimeMillis()

        // trigger usage event analytics on show
        val enterTooltip = UsageEvent.create(EventAction.enter, EventCategory.user_comm)
        enterTooltip[CommonEventData.type] = EventDataType.tooltip
        enterTooltip[CommonEventData.item_type] = itemType
        enterTooltip.submit(false)
    }

    private fun persistHomeEduSeen() {
        getSettingsPrefs().edit().putBoolean(VIEW_HISTORY_HOME_EDU_SEEN, true).apply()
    }

    private fun persistEduSeen() {
        getSettingsPrefs().edit().putBoolean(VIEW_HISTORY_EDU_SEEN, true).apply()
    }

    /**
     * The tap event is sent before the dialog opens, so it is counted even if the user cancels.
     * The null negative listener only dismisses the dialog.
     */
    fun confirmClearHistory(context: Context, historyDatabase: ViewHistoryDatabase, onClearCallback: () -> Unit) {
        val eventClearHistory = UsageEvent.create(EventAction.tap_action, EventCategory.general)
        eventClearHistory[CommonEventData.type] = EventDataType.clear_view_history
        eventClearHistory[UsageEvent.CommonEventData.nav_from] = "layout_nav_bar"
        eventClearHistory.submit()
        AlertDialogBuilder(context).setTitle(R.string.clear_history_confirm_title)
            .setMessage(R.string.clear_history_confirm_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(
                R.string.compose_settings_clear_msg
            ) { dialog, which -> clearViewHistory(onClearCallback, historyDatabase, dialog, which) }.show()
    }

    /**
     * Uses the title of the author section link when the item carries author info and has one.
     * Otherwise it falls back to the item's slug.
     */
    fun publisherName(validItem: FeedItem2<FeedItem>) =
        (validItem as? AuthorInfo)?.authorSectionLink?.title ?: validItem.slug

    /**
     * Only the three kinds the entity factory accepts have titles; any other kind gives null.
     */
    fun title(validItem: FeedItem2<FeedItem>): String? {
        return when (validItem) {
            is Post -> validItem.title
            is SectionItem -> validItem.title
            is Video -> validItem.title
            else -> null
        }
    }

    private fun clearViewHistory(onClearCallback: () -> Unit, historyDatabase: ViewHistoryDatabase, dialog: DialogInterface?, which: Int) {
        // The callback runs first, so the caller's UI can empty at once. The table wipe and the
        // flag reset are handed to scheduleAction instead of running inline. With the flag false,
        // no tooltip is eligible until a new item is inserted.
        onClearCallback()
        FlipboardManager.getInstance().scheduleAction {
            historyDatabase.clearAllTables()
            getSettingsPrefs().edit().putBoolean(VIEW_HISTORY_HAS_ITEMS, false).apply()
        }
        val eventConfirmClearHistory = UsageEvent.create(EventAction.tap_action, EventCategory.general)
        eventConfirmClearHistory[CommonEventData.type] = EventDataType.clear_view_history_confirmed
        eventConfirmClearHistory[UsageEvent.CommonEventData.nav_from] = "layout_nav_bar"
        eventConfirmClearHistory.submit()
    }

    fun getViewHistorySection(context: Context): Section {
        // The return value of this call is not used. The section is then read from the current
        // user by the same id.
        SectionLauncher.fromSectionIdWithDetails(
            "flipboard/synthetic/view_history",
            null,
            context.getString(R.string.view_history_section_title),
            null
        )
        return FlipboardManager.getInstance().currentUser.getSectionById("flipboard/synthetic/view_history")
    }

    /**
     * Used when the user-comms message fails. It removes both seen flags, so a later call can
     * offer the tooltip again.
     */
    private class ShowTooltipErrorHandler : Function1<Throwable?, Unit> {
        override fun invoke(e: Throwable?): Unit = resetEduFlags(e)

        private fun resetEduFlags(e: Throwable?) {
            getSettingsPrefs().edit {
                remove(VIEW_HISTORY_EDU_SEEN)
                remove(VIEW_HISTORY_HOME_EDU_SEEN)
            }
        }
    }

    /**
     * Used as the user-comms completion action to mark the home tooltip seen.
     */
    private class HomeEduSeenAction : Function0<Unit> {
        override fun invoke(): Unit = persistHomeEduSeen()
    }

    private class HideTooltipErrorHandler : Function1<Throwable?, Unit> {
        override fun invoke(e: Throwable?): Unit = resetEduFlags(e)

        private fun resetEduFlags(e: Throwable?) {
            getSettingsPrefs().edit {
                remove(VIEW_HISTORY_EDU_SEEN)
                remove(VIEW_HISTORY_HOME_EDU_SEEN)
            }
        }
    }

    private class EduSeenAction : Function0<Unit> {
        override fun invoke(): Unit = persistEduSeen()
    }

    /**
     * Returns true whenever the home tooltip is eligible, whichever path shows it. The local path
     * persists the seen flag only when the popover exits. The user-comms path persists it through
     * HomeEduSeenAction.
     */
    fun showProfileTabTooltip(anchorView: View): Boolean {
        if (ViewHistoryHelper.shouldShowHomeEdu()) {
            if (ConfigSettingStore.getConfig().disableUserCommsApi) {
                showTooltip(anchorView, R.string.home_view_history_edu_text, ItemType.history_profile_tab_tooltip)
            } else {
                UserCommsManager.showUserCommById(
                    ActionTracker.forView(anchorView),
                    "history_profile_tab_tooltip",
                    anchorView, null, null,
                    ShowTooltipErrorHandler(), HomeEduSeenAction()
                )
            }
            return true
        }
        return false
    }

    fun showHistoryTooltip(anchorView: View) {
        if (ViewHistoryHelper.shouldShowEdu()) {
            if (ConfigSettingStore.getConfig().disableUserCommsApi) {
                // The local path marks the tooltip seen right after queuing it, before the popover
                // actually appears. The user-comms path relies on EduSeenAction instead.
                showTooltip(anchorView, R.string.profile_view_history_edu_text, ItemType.history_tooltip)
                persistEduSeen()
            } else {
                UserCommsManager.showUserCommById(
                    ActionTracker.forView(anchorView), "history_tooltip", anchorView,
                    null, null,
                    HideTooltipErrorHandler(), EduSeenAction()
                )
            }
        }
    }
}
