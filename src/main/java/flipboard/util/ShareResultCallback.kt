/*
 * Handles the server's answer to sharing an item. Success logs and submits a share usage event. If
 * the config has a past-tense share title, success also shows that title as a toast and marks the
 * item shared on the UI thread. An error logs a warning and shows the config's share error title
 * from the activity's lifecycle scope.
 */
package flipboard.util

import android.util.Log
import androidx.lifecycle.lifecycleScope
import flipboard.activities.FlipboardActivity
import flipboard.gui.SocialCardHelper
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.launch
import app.util2.AndroidUtils
import app.usage.UsageEventFactory

class ShareResultCallback(
    private val item: FeedItem,
    private val section: Section,
    private val config: ConfigService,
    private val sourceModule: String,
    private val activity: FlipboardActivity
) : FlapClient.ResultCallback<Map<String,Any>> {

    override fun onSuccess(response: Map<String, Any>) {
        val log = SocialHelper.log
        if (log.isEnabled) {
            Log.i(
                if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "successfully shared ${item.id}"
            )
        }
        // A section item is logged under the section category with its section's remoteid as
        // method; any other item uses the item category and no method.
        UsageEventFactory.create(
            if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
            UsageEvent.EventAction.share,
            section,
            item,
            null
        ).apply {
            if (item.isSection) {
                set(UsageEvent.CommonEventData.method, item.section?.remoteid)
            }
            set(UsageEvent.CommonEventData.nav_from, sourceModule)
            submit(true)
        }
        // When the config gives no title, item.setShared() is never called here.
        config.pastTenseShareAlertTitle()?.let { shareAlertTitle ->
            FlipboardManager.instance.runOnUiThread {
                AndroidUtils.showShortToast(activity, shareAlertTitle)
                item.setShared()
            }
        }
    }

    override fun onError(error: String) {
        val log = SocialHelper.log
        if (log.isEnabled) {
            Log.w(
                if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "failed to share ${item.id}: $error"
            )
        }
        // The launch is tied to the activity's lifecycle scope, so the toast is skipped once that
        // scope is cancelled.
        activity.lifecycleScope.launch {
            AndroidUtils.showShortToast(activity, SocialCardHelper.getShareErrorTitle(activity, config))
        }
    }
}
