/*
 * Handles the server reply to a mark-as-read request for a batch of feed items, and clears the
 * manager's in-progress flag on both success and error.
 */
package flipboard.service

import android.util.Log
import flipboard.model.FeedItem
import flipboard.util.FlipLog

class MarkItemsReadCallback internal constructor(
    private val items: ArrayList<FeedItem>,
    private val manager: FlipboardManager,
    private val section: Section
) : FlapClient.ResultCallback<Map<String, Any>> {

    override fun onSuccess(obj: Map<String, Any>) {
        for (item in items) {
            val id = item.id
            // Only the ids of the items sent in this batch leave the pending set.
            manager.pendingItems.remove(id)
        }
        manager.markingAsRead.set(false)
        // Ids still pending after this batch start another markItemRead pass, and the flag is
        // already cleared by then.
        if (manager.pendingItems.isNotEmpty()) {
            manager.markItemRead(section, null)
        }
    }

    override fun onError(msg: String) {
        val log = manager.log
        if (log.isEnabled) {
            Log.w(
                if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                "failed to mark " + items.size + " items as read"
            )
        }
        // On failure the ids stay pending, and no retry is started here.
        manager.markingAsRead.set(false)
    }
}
