/*
 * Callback that reports the item's exit event, counting it as accepted only if the shared
 * reference holds true, for example after AcceptActionRunner has set it.
 */
package app.ads2

import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference

internal class TrackDismissAction(
    private val item: UserCommsItem,
    private val accepted: AtomicReference<Boolean?>,
    private val transformEvent: ((UsageEvent, Boolean) -> UsageEvent?)?
) : () -> Unit {
    override fun invoke() {
        UserCommsManager.submitExitEvent(
            item,
            accepted.get() == true,
            transformEvent = transformEvent
        )
    }
}
