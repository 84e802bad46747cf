/*
 * Applies a pin or unpin to the local item and section only after the server call reports success,
 * then confirms it with a toast.
 */
package flipboard.gui.section

import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.UserSession

class PinItemCallback(
        private val item: FeedItem,
        private val section: Section,
        private val activity: FlipboardActivity
) : UserSession.ResultCallback {
    override fun onSuccess() {
        // The pinned flag flips only here, so a failed request leaves item and section unchanged
        // and shows a generic error instead.
        item.pinned = !item.pinned

        if (item.pinned) {
            section.setPinnedItemId(item.id)
        } else {
            section.setPinnedItemId(null)
        }
        AndroidUtils.showShortToastRes(activity, if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
    }

    override fun onError() {
        AndroidUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
    }
}
