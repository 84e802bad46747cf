/*
 * Generic presenter that hands an item to UserCommsManager's presentItem with whatever view and
 * callbacks it was built with; it adds no text formatting and no fixed seen key of its own.
 */
package app.ads2

import android.app.Activity
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.UserCommsItem

internal class ShowItemHandler(
        private val activity: Activity,
        private val view: View?,
        private val onAccept: ((String?, Int?) -> Unit)?,
        private val markSeen: (() -> Unit)?,
        private val onAction: ((FlipboardActivity, String?) -> Unit)?
) : (UserCommsItem) -> Unit {
    override fun invoke(item: UserCommsItem) {
        showItem(item)
    }

    /**
     * No defaults are substituted here: a null view or null callbacks are passed straight through
     * to presentItem.
     */
    fun showItem(item: UserCommsItem) {
        with(UserCommsManager) {
            item.presentItem(
                    activity = activity,
                    view = view,
                    onAccept = onAccept,
                    markSeen = markSeen,
                    onAction = onAction
            )
        }
    }
}
