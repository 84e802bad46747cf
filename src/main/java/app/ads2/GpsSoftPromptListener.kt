/*
 * Logs an alert exit event of type gps_prompt_soft when the topic picker is dismissed, with
 * nav_from set to the topic and success as 1 or 0.
 */
package app.ads2

import ui.dialog2.TopicPickerDialog.TopicPickerListener
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent

class GpsSoftPromptListener(private val topic: String) : TopicPickerListener {
    override fun onDismissed(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, success: Boolean, notLoading: Boolean) {
        // Dismissals with notLoading false log nothing, and the topic list and choices are never
        // read.
        if (notLoading) {
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.nav_from, topic)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
            exitEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            exitEvent.submit(true)
        }
    }
}
