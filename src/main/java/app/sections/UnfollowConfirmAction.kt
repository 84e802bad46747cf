/*
 * Asks for confirmation before unfollowing a section. Invoking it shows an alert dialog that names
 * the section, and only the dialog's confirm callback unfollows that section for the current user.
 */
package app.sections

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util.StringFormatter

class UnfollowConfirmAction(private val tocComponent: TocComponent,
                            private val section: Section):Function0<Unit>{
    override fun invoke() {
        AlertDialogFragment().apply {
            setTitle(R.string.remove_subscription_alert_title)
            // The section title is put into the localized message by the string formatter.
            setMessage(StringFormatter.format(tocComponent.activity.getString(R.string.remove_subscription_alert_message), section.title))
            setPositiveButton(R.string.unfollow_button)
            setNegativeButton(R.string.cancel_button)
            setListener(UnfollowConfirmListener(section, tocComponent))
            // The fixed tag names this dialog when it is shown on the activity.
            show(tocComponent.activity, "unfollow_confirmation")

        }

    }
    /**
     * Holds the section and the component so the unfollow can run later from the dialog callback,
     * with the component's navFrom value passed to the unfollow call.
     */
    class UnfollowConfirmListener(private val section: Section,
                                  private val tocComponent: TocComponent):DialogCallback(){
        override fun onConfirm(dialog: DialogFragment) {
            FlipboardManager.instance().currentUser.unfollowSection(section, true, tocComponent.navFrom, null, null, null)
        }

    }

}
