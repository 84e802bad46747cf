/*
 * Runs the item's accept-button action with the given text and result callback, then flags
 * acceptance in the shared reference that dismissal callbacks read.
 */
package app.ads2

import android.app.Activity
import flipboard.model.UserCommsItem
import java.util.concurrent.atomic.AtomicReference

internal class AcceptActionRunner(
    private val activity: Activity,
    private val item: UserCommsItem,
    private val text: String?,
    private val onResult: ((String?, Int?) -> Unit)?,
    private val accepted: AtomicReference<Boolean?>
) : () -> Unit {
    override fun invoke() {
        UserCommsManager.runAction(
            activity,
            item.acceptButtonAction,
            text,
            -1,
            onResult
        )
        // Set only after runAction returns, so an action that throws leaves the flag unset.
        accepted.set(true)
    }
}
