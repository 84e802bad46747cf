/*
 * Callback that shows the popover, runs the optional dismissal hook, then notifies
 * UserCommsManager that the item was entered, in that order.
 */
package app.ads2

import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsItem

internal class DismissAndRemoveAction(
    private val popover: PopoverWindow,
    private val onDismissed: (() -> Unit)?,
    private val item: UserCommsItem
) : () -> Unit {
    override fun invoke() {
        popover.show()
        onDismissed?.invoke()
        UserCommsManager.notifyEnter(item)
    }
}
