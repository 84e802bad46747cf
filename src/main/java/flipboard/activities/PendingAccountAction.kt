/*
 * Action run after an account step. From a callback it finishes login. Otherwise it applies
 * first-launch sections when needed, flags pending account details, shows the details screen and
 * stops the button's loading state.
 */
package flipboard.activities

import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import flipboard.login.OnboardingController

internal class PendingAccountAction(
    private val fromCallback: Boolean,
    private val activity: AccountLoginActivity
) : () -> Unit {
    override fun invoke() {
        if (fromCallback) {
            activity.finishLoginFromCallback(true)
        } else {
            if (activity.isFirstLaunch()) {
                OnboardingController.applyFirstLaunchSections()
            }
            // Records that account details are still pending, saved asynchronously through apply.
            val edit: SharedPreferences.Editor = FlipboardManager.instance.getPreferences().edit()
            edit.putBoolean("pref_pending_account_details", true)
            edit.apply()
            activity.showDetailsScreen()
            activity.emailNextButton.hideLoading()
        }
    }
}
