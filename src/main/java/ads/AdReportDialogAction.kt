/*
 * Shows a confirmation dialog once a report reason is picked from the ad action sheet. Confirming
 * reports the ad through AdHelper, records the reason on the exit event, sets the shared
 * typeSelected flag and dismisses the sheet. Cancelling only dismisses the sheet.
 */
package ads

import android.content.DialogInterface
import android.view.View
import app.ads2.ActionSheet
import app.ads2.setTitleResource
import dialog.AlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

class AdReportDialogAction(private val activity: FlipboardActivity,
                           private val actionSheet: ActionSheet,
                           private val section: Section?,
                           private val ad: FeedItem,
                           private val contentView: View,
                           private val exitEvent: UsageEvent,
                           private val typeSelected: Ref.BooleanRef) : Function1<ReportReason, Unit> {

    private fun cancelDialog(actionSheet: ActionSheet, dialog: DialogInterface, which: Int) {
        actionSheet.dismiss()
    }

    private fun confirmReportReason(activity: FlipboardActivity,
                                 section: Section?,
                                 ad: FeedItem,
                                 reason: ReportReason,
                                 contentView: View,
                                 exitEvent: UsageEvent,
                                 typeSelected: Ref.BooleanRef,
                                 actionSheet: ActionSheet,
                                 dialog: DialogInterface,
                                 which: Int) {
        AdHelper.reportAdFromView(activity, section, ad, reason, contentView)
        // The reason's enum name, for example "fake", becomes the method value on the exit event.
        exitEvent.set(UsageEvent.CommonEventData.method, reason.name)
        // typeSelected is a shared reference, so every holder of the same Ref sees this write.
        typeSelected.element = true
        actionSheet.dismiss()
    }

    private fun showReportDialog(reason: ReportReason) {
        // Each chosen reason opens its own dialog, and the positive button's lambda captures that
        // reason for the report.
        AlertDialogBuilder(activity)
                .setTitleResource(R.string.ad_reporting_confirm_alert_title)
                .setNegativeButton(R.string.cancel_button, { dialog, which -> cancelDialog(actionSheet, dialog, which) })
                .setPositiveButton(R.string.flag_inappropriate, { dialog, which ->
                    confirmReportReason(activity, section, ad, reason, contentView, exitEvent, typeSelected, actionSheet, dialog, which)})
                .show()
    }

    override fun invoke(reason: ReportReason) {
        showReportDialog(reason)
    }
}
