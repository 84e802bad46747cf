/*
 * Reports the item's exit event with accepted fixed to false and the optional event transform,
 * then runs the item's accept-button action with only the result callback.
 */
package app.ads2

import android.app.Activity
import flipboard.model.UserCommsItem
import flipboard.toolbox.usage.UsageEvent

internal class AcceptAndTrackAction(
    private val item: UserCommsItem,
    private val transformEvent: ((UsageEvent, Boolean) -> UsageEvent?)?,
    private val activity: Activity,
    private val onResult: ((text: String?, arg: Int?) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        UserCommsManager.submitExitEvent(
            item = item,
            accepted = false,
            transformEvent = transformEvent
        )

        // Text and the Int argument are left to runAction's defaults because only onResult is
        // named.
        UserCommsManager.runAction(activity, item.acceptButtonAction, onResult = onResult)
    }
}
