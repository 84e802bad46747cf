/*
 * Logs a usage exit event when the like-feedback snackbar is dismissed, recording how long it was
 * shown and whether it was accepted.
 */
package flipboard.util

import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

class LikeSnackbarCallback(private val startTime: Long, private val accepted: AtomicReference<Boolean?>) :
    Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        // time_spent is milliseconds since startTime; for example, a startTime of 1000 and a
        // dismissal at 4500 give 3500.
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
            set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
            set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
            // Only a stored true adds target_id accept; null or false leave it unset.
            if (accepted.get() == true) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
            }
        }
        exitEvent.submit()
    }
}
