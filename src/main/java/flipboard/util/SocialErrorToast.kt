/*
 * Shows the same generic social error toast for any Throwable, ignoring its type and message.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import io.reactivex.rxjava3.functions.Consumer
import app.util2.AndroidUtils

class SocialErrorToast(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        AndroidUtils.showShortToastRes(activity, R.string.generic_social_error_message_generic)
    }
}
