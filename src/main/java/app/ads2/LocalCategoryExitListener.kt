/*
 * Logs a general exit event for the local category selector when the topic picker closes outside
 * loading. The event records the list size, the page number shared through the AtomicReference,
 * and on success the number of choices and the deepest chosen position.
 */
package app.ads2

import ui.dialog2.TopicPickerDialog.TopicPickerListener
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

class LocalCategoryExitListener(private val topic: String, private val pageNum: AtomicReference<Int?>) : TopicPickerListener {
    override fun onDismissed(topicList: List<TopicInfo>, userChoices: Set<TopicInfo>, success: Boolean, notLoading: Boolean) {
        if (notLoading) {
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.nav_from, topic)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_category_selector)
            exitEvent.set(UsageEvent.CommonEventData.number_items, topicList.size)
            // The value is whatever NearbyTopicsHandler last stored, the count of already-followed
            // results.
            exitEvent.set(UsageEvent.CommonEventData.page_num, pageNum.get())
            if (success) {
                exitEvent.set(UsageEvent.CommonEventData.tap_count, userChoices.size)
                // Positions index into topicList, and a choice missing from it maps to -1. For
                // choices at 0 and 4, view_count is 4. With no choices maxOrNull gives null and
                // view_count stays unset.
                val tappedChoicePositions = userChoices.map { topicList.indexOf(it) }
                tappedChoicePositions.maxOrNull()?.let {
                    exitEvent.set(UsageEvent.CommonEventData.view_count, it)
                }
                exitEvent.set(UsageEvent.CommonEventData.success, 1)
            } else {
                exitEvent.set(UsageEvent.CommonEventData.success, 0)
            }
            exitEvent.submit(true)
        }
    }
}
