/*
 * Responds to a FlapObjectResult by showing a dialog that asks the user to check the given email
 * address, and records usage events as that dialog opens and closes. The result's contents are not
 * read. accept builds and shows the AlertDialogFragment, gives it a nested listener that holds the
 * same fragment, and submits an enter event. The listener later submits the matching exit event,
 * with method open_mail or not_now.
 */
package flipboard.service

import android.content.Intent
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent.CommonEventData.method
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.functions.Consumer
internal class EmailVerifiedConsumer(private val activity: FlipboardActivity, private val email: String?) : Consumer<FlapObjectResult<String>> {
    override fun accept(result: FlapObjectResult<String>) {
        val alertDialogFragment = AlertDialogFragment()
        alertDialogFragment.setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
        // A null email is passed to the message format arguments unchanged.
        alertDialogFragment.messageText = activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, email)
        alertDialogFragment.setPositiveButton(R.string.verify_email_check_email_button)
        alertDialogFragment.setNegativeButton(R.string.not_now_button)
        // The listener keeps a reference to this fragment so that it can start the mail activity
        // from it after the click.
        alertDialogFragment.setCallback(EmailPromptDialogListener(alertDialogFragment))
        alertDialogFragment.show(activity, "confirm_success_dialog")

        // user flow data
        val alertEvent = create(EventAction.enter, EventCategory.alert)
        // The same type value goes on both exit events, so each enter event can be paired with the
        // exit that follows it.
        alertEvent[type] = "confirm_email_prompt"
        alertEvent.submit()
    }

    /**
     * Only the positive click and cancel are overridden here; every other callback keeps
     * DialogCallback's behaviour.
     */
    private class EmailPromptDialogListener(private val dialogFragment: AlertDialogFragment) : DialogCallback() {
        override fun onPositiveClick(dialog: DialogFragment) {
            // user flow data
            val alertEvent = create(EventAction.exit, EventCategory.alert)
            alertEvent[type] = "confirm_email_prompt"
            alertEvent[method] = "open_mail"
            alertEvent.submit()

            // launch default mail app
            val mailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            // With this flag, the mail app opens in its own task instead of being stacked on the
            // current one.
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            dialogFragment.startActivity(mailIntent)
        }

        override fun onCancel(dialog: DialogFragment) {
            // user flow data
            val alertEvent = create(EventAction.exit, EventCategory.alert)
            alertEvent[type] = "confirm_email_prompt"
            alertEvent[method] = "not_now"
            alertEvent.submit()
        }
    }
}
