/*
 * Suspending block that places a banner ad at once by calling DetailActivity.queryAndPlaceAd with
 * its stored arguments, with no delay.
 */
package flipboard.activities

import app.ads3.AdQueryConfig
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope

internal class SetupBannerAdCoroutine(
    private val detailActivity: DetailActivity,
    private val adQuery: AdQueryConfig,
    private val section: Section,
    private val item: FeedItem?,
    private val i: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        detailActivity.queryAndPlaceAd(adQuery, section, item, i)
    }
}
