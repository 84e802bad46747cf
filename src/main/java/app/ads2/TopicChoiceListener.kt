/*
 * Completes a caller-supplied usage event when the topic picker closes. It records the number of
 * chosen topics and shows the follow-success message on success.
 */
package app.ads2

import ui.dialog2.TopicPickerDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent

class TopicChoiceListener(private val usageEvent: UsageEvent, private val activity: FlipboardActivity) : TopicPickerDialog.TopicPickerListener {
    override fun onDismissed(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, success: Boolean, notLoading: Boolean) {
        usageEvent.set(UsageEvent.CommonEventData.number_items, userChoices.size)
        if (success) { // only log success on positive follow
            usageEvent.set(UsageEvent.CommonEventData.success, 1)
            LocationHelper.showFollowSuccessFrom(activity, userChoices, true)
        } else {
            usageEvent.set(UsageEvent.CommonEventData.success, 0)
        }
        // Submitted on every dismissal, unlike the exit listeners that skip dismissals while
        // loading. The count is set even when success is false.
        usageEvent.submit(false)
    }
}
