/*
 * Handles the server's answer to promoting an item to a magazine cover. Both outcomes log at debug
 * level when MagazineHelper's log is on. Both also record a change_cover edit event, with 1 on
 * success and 0 on error.
 */
package flipboard.util

import android.util.Log
import ads.MagazineActions
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.MagazineActions as MagazineHelper

class PromoteCoverCallback(
    private val section: Section,
    private val data: UsageEvent.MethodEventData,
    private val sourceModule: String
) : FlapClient.ResultCallback<Map<String,Any>> {

    override fun onSuccess(response: Map<String, Any>) {
        val log = MagazineHelper.log
        if (log.isEnabled) {
            // The tag is FlipLog.tag alone for the main log; for any other log, the log's name is
            // appended after a colon.
            Log.d(
                if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "item has been successfully promoted to cover: $response"
            )
        }
        MagazineActions.logEditEvent(
            section,
            UsageEvent.EventDataType.change_cover,
            data,
            sourceModule,
            1
        )
    }

    override fun onError(error: String) {
        val log = MagazineHelper.log
        if (log.isEnabled) {
            Log.d(
                if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "promoting to cover has failed: $error"
            )
        }
        // A failure is still recorded as an edit event; only the last argument differs.
        MagazineActions.logEditEvent(
            section,
            UsageEvent.EventDataType.change_cover,
            data,
            sourceModule,
            0
        )
    }
}
