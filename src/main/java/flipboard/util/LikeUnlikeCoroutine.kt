/*
 * Shows the same like or unlike error toast as LikeFailureNotifier. The config comes from
 * getConfigServiceOrDefault for the id "flipboard" rather than being passed in.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.SocialCardHelper
import flipboard.service.FlipboardManager
import kotlinx.coroutines.CoroutineScope
import app.util2.AndroidUtils

class LikeUnlikeCoroutine(private val activity: FlipboardActivity, private val isLiked: Boolean) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val config = FlipboardManager.instance.getConfigServiceOrDefault("flipboard")
        val message = SocialCardHelper.getActionErrorTitle(activity, config, isLiked)
        AndroidUtils.showShortToast(activity, message)
    }
}
