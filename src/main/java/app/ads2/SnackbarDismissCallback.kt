/*
 * Snackbar callback that, on every dismissal, reports the item's exit event as accepted only when
 * the shared reference holds true; null or false both count as not accepted.
 */
package app.ads2

import com.google.android.material.snackbar.Snackbar
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

class SnackbarDismissCallback internal constructor(
    private val item: UserCommsItem,
    private val accepted: AtomicReference<Boolean?>,
    private val transformEvent: ((UsageEvent, Boolean) -> UsageEvent?)?
) : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        super.onDismissed(transientBottomBar, event)
        UserCommsManager.submitExitEvent(item, accepted.get() == true, transformEvent = transformEvent)
    }
}
