/*
 * Handles the result of removing an item from a magazine. An error logs and shows a delete-failed
 * toast. Success logs and calls setForceTocRefresh(true) on the section. It then posts a
 * hidden-item event on the main thread and lowers the user's local flip count.
 */
package flipboard.util

import android.util.Log
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import app.ads2.MagazineActions as MagazineHelper
import app.util2.AndroidUtils

class RemoveFromMagazineCallback(
    private val section: Section,
    private val item: FeedItem,
    private val activity: FlipboardActivity
) : FlapClient.ResultCallback<Map<String,Any>> {

    override fun onError(error: String) {
        val log = MagazineHelper.log
        if (log.isEnabled) {
            Log.d(
                if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "failure removing item from magazine: $error"
            )
        }
        // The toast is queued with runOnUiThread, so it shows on the UI thread whichever thread
        // delivers the error.
        SocialHelper.flipboardManager.runOnUiThread {
            AndroidUtils.showShortToastRes(activity, R.string.flip_error_delete_failed)
        }
    }

    override fun onSuccess(response: Map<String, Any>) {
        val log = MagazineHelper.log
        if (log.isEnabled) {
            Log.d(
                if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "item succesfully removed from magazine: $response"
            )
        }
        section.setForceTocRefresh(true)
        with(FlipboardManager.instance) {
            runOnMainThread {
                notifyItemRemoved(item)
            }
            // This runs on the calling thread, outside the runOnMainThread block, so the count can
            // change before the event is posted.
            currentUser.adjustLocalFlipCount(false)
        }
    }

    /**
     * Subscribers of hiddenItemBus receive the item together with the removed-item message
     * resource.
     */
    private fun notifyItemRemoved(item: FeedItem) {
        FlipboardManager.instance.currentUser.hiddenItemBus.post(
            UserSession.HiddenItemEvent(item, R.string.hidden_item_text_removed)
        )
    }
}
