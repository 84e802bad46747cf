/*
 * A suspending callback that ignores its coroutine scope and shows a short toast asking the user
 * to try again later.
 */
package flipboard.gui.section

import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import kotlinx.coroutines.CoroutineScope

internal class NotifyRemoveFailure(private val activity: FlipboardActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AndroidUtils.showShortToastRes(activity, R.string.please_try_again_later)
    }
}
