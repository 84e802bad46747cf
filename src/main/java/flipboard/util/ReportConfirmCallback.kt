/*
 * On confirming the dialog, mutes and blocks the given author through
 * SocialHelper.ModerationHelper, passing the section, activity and optional reason.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class ReportConfirmCallback(
    private val authorId: String,
    private val section: Section,
    private val activity: FlipboardActivity,
    private val reason: String?
) : DialogCallback() {

    override fun onPositive(dialog: DialogFragment) {
        SocialHelper.ModerationHelper.muteAndBlock(authorId, section, activity, reason)
    }
}
