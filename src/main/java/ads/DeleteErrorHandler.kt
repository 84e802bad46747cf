/*
 * Handles a failed delete by logging a delete edit event for the section with the stored data and
 * tag, then calling handleDeleteError with the activity. The Throwable is not inspected.
 */
package ads

import ads.MagazineActions.logEditEvent
import ads.MagazineActions.showDeleteFailedToast
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
class DeleteErrorHandler(private val section: Section,
                         private val data: UsageEvent.MethodEventData,
                         private val tag: String,
                         private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        logEditEvent(section, UsageEvent.EventDataType.delete, data, tag, 0)
        showDeleteFailedToast(activity)
    }
}
