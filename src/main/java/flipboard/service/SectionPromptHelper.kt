package flipboard.service

import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R

/**
 * Shows the message the server sends with a section's feed (for instance that the account of the
 * section's service must sign in again). For a section of an outside service the prompt offers
 * the service's sign-in screen.
 */
object SectionPromptHelper {
    @JvmStatic
    fun show(activity: FlipboardActivity, service: String?, sectionId: String, message: String?, inHomeCarousel: Boolean) {
        if (message.isNullOrBlank() || activity.isFinishing) {
            return
        }
        val builder = MaterialAlertDialogBuilder(activity).setMessage(message)
        if (service != null && service != "flipboard") {
            builder.setPositiveButton(R.string.section_prompt_sign_in) { _, _ ->
                activity.startActivity(Intent(activity, ServiceLoginActivity::class.java)
                    .putExtra("service", service)
                    .putExtra("extra_usage_login_opened_from", if (inHomeCarousel) "home_carousel" else sectionId))
            }
            builder.setNegativeButton(R.string.cancel_button, null)
        } else {
            builder.setPositiveButton(android.R.string.ok, null)
        }
        builder.show()
    }
}
