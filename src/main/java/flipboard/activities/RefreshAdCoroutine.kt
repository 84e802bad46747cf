/*
 * Suspending block meant for a coroutine launch. Its log line uses the plain tag for the main log,
 * or the tag plus the log's name otherwise.
 */
package flipboard.activities

import app.ads3.AdQueryConfig
import android.util.Log
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FlipLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits for the given delay, then queries and places a new ad.
 */
internal class RefreshAdCoroutine(
    private val delayMs: Long,
    private val detailActivity: DetailActivity,
    private val adQuery: AdQueryConfig,
    private val section: Section,
    private val item: FeedItem?,
    private val refreshInterval: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val log = DetailActivity.log
        // The message is only built when this log is enabled.
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                "[queryAndPlaceAd] scheduling refresh after " + delayMs + "ms")
        }
        // delay is cancellable, so cancelling the launching scope during the wait stops the ad
        // query from running.
        delay(delayMs)
        // The same query, section, item and interval are passed on, so the next placement may
        // schedule another refresh.
        detailActivity.queryAndPlaceAd(adQuery, section, item, refreshInterval)
    }
}
