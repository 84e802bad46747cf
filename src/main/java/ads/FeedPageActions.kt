/*
 * Defines what a feed page exposes to its host: lifecycle, loading state, refresh, scrolling and
 * saved view state. It also supplies a default method that offers to bring the reader back to
 * where they were before a jump to the top. Both branches of showUndoSnackbar rely on the
 * implementer's scrollToPosition and call it with the saved index when the reader accepts. A
 * config flag picks the branch, so the same call either builds, tracks and returns a local
 * snackbar or hands the prompt to UserCommsManager and returns null.
 */
package ads

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionTracker
import app.ads2.UserCommsManager

interface FeedPageActions {
    fun onCreate(savedInstanceState: Bundle?)
    fun onDestroy()
    fun setLoadingState(showAsLoading: Boolean, isCached: Boolean)
    fun refreshFeed()
    fun getViewState(): Bundle?
    fun scrollToTop(showUndo: Boolean)
    fun returnToTopOfFeed(animate: Boolean = true) = scrollToTop(animate)
    fun scrollToPosition(position: Int)
    fun canUndo(): Boolean
    fun hasMore(): Boolean
    fun getSection(): Section?
    fun getFeedItems(): List<FeedItem>?

    fun showUndoSnackbar(view: View, lastIndex: Int): Snackbar? {
        // Indexes below the configured threshold get no prompt at all; with a threshold of 10, an
        // index of 4 returns null at once.
        if (lastIndex < ConfigSettingStore.config.undoScrollToTopThreshold)
            return null

        // When the flag is set, the snackbar is built and its usage events are submitted here;
        // otherwise UserCommsManager handles the prompt and its tracking.
        if (ConfigSettingStore.config.disableUserCommsApi) {
            // Both the action lambda and the dismissal callback capture this flag, so the exit
            // event can tell whether continue was tapped before the bar went away.
            var undoClicked = false
            val startTime = System.currentTimeMillis()

            // The int duration is given in milliseconds, not as one of the Snackbar LENGTH
            // constants.
            val snackbar = Snackbar.make(view, R.string.undo_scroll_to_top_toast_message, 3500)
            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    val e = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                    e.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    e.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    e.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                    // target_id is set to accept only when the action was tapped; any other
                    // dismissal leaves it unset.
                    if (undoClicked) {
                        e.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                    }
                    // time_spent is measured from when the snackbar was built, since startTime is
                    // taken before make.
                    e.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                    e.submit()
                }
            })

            snackbar.setAction(R.string.continue_button) {
                undoClicked = true
                scrollToPosition(lastIndex)
                snackbar.dismiss()
            }

            snackbar.show()

            // This enter event pairs with the exit event from onDismissed; both share type,
            // display style and item_type.
            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
            enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
            enterEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            enterEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
            enterEvent.submit()
            return snackbar
        } else {
            UserCommsManager.acceptAndTrack(
                ActionTracker.getActivity(view),
                "continue_where_you_left_off_snackbar",
                onAccept = { _, _ ->
                    scrollToPosition(lastIndex)
                }
            )
            // This branch returns null even when a prompt is shown, so callers get no handle to
            // it.
            return null
        }
    }
}
