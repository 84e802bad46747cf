/*
 * Starts reporting a notification item. It first records a tap_report usage event marked as coming
 * from the notification list, then shows an action sheet with three report reasons. Each reason
 * passes the item, the section and a reason code to the view holder's report dialog. Cancelling
 * the sheet logs a report event with false and no reason.
 */
package notification

import app.ads2.ActionSheet
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import notification.NotificationAdapter.NotificationViewHolder
import app.usage.UsageEventFactory

class ReportContentAction(
    private val section: Section?,
    private val item: FeedItem,
    private val viewHolder: NotificationViewHolder
) :
    () -> Unit {
    override fun invoke() {
        val event = UsageEventFactory.createUsageEvent(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_report,
            section, item, null
        )
        event[UsageEvent.CommonEventData.nav_from] =
            "notification_list"
        // Submitted before the sheet appears, so the tap is counted even if the user then cancels.
        event.submit()
        val actionSheetDialog = ActionSheet.create(viewHolder.activity).apply {
            setTitle(R.string.report_inappropriate_title)
            // The strings offensive, nsfw and objectionable are the reason codes handed to the
            // report dialog.
            addItem(R.string.report_content_type_offensive) {
                viewHolder.showReportDialog(viewHolder.activity, item, section, "offensive")
            }
            addItem(R.string.report_content_type_explicit) {
                viewHolder.showReportDialog(viewHolder.activity, item, section, "nsfw")
            }
            addItem(R.string.report_content_type_objectionable) {
                viewHolder.showReportDialog(viewHolder.activity, item, section, "objectionable")
            }
            setOnCancel { viewHolder.logReportEvent(item, section, false, null) }
        }
        actionSheetDialog.show()
    }
}
