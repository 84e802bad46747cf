/*
 * A suspend function object that, when invoked in a coroutine, shows a short toast with the error
 * title for a failed like or unlike under the given config service.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.SocialCardHelper
import flipboard.model.ConfigService
import kotlinx.coroutines.CoroutineScope
import app.util2.AndroidUtils

class LikeFailureNotifier(
    private val activity: FlipboardActivity,
    private val service: ConfigService,
    private val liked: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = SocialCardHelper.getActionErrorTitle(activity, service, liked)
        AndroidUtils.showShortToast(activity, message)
    }
}
