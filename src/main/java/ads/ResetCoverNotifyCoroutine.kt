/*
 * Shows a short toast with the done text on the given activity.
 */
package ads

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import app.util2.AndroidUtils

suspend fun resetCoverNotifyCoroutine(activity: FlipboardActivity) {
    AndroidUtils.showShortToastRes(activity, R.string.done_button)
}
