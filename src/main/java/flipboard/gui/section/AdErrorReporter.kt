/*
 * RxJava error consumer that ignores the Throwable and logs the slot ad's unsafe-position metric
 * flag through FeedAdManager when one exists.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import flipboard.service.FeedAdManager

internal class AdErrorReporter(private val adSlot: FeedAdManager.AdSlot) : Consumer<Throwable> {
    fun reportAdError(error: Throwable) {
        // If metricValues or ad_unsafe_position is null the chain stops and nothing is logged.
        adSlot.ad.metricValues?.ad_unsafe_position?.apply {
            FeedAdManager.logAdMetricFlag(this, adSlot.ad, false, false)
        }
    }

    override fun accept(t: Throwable) {
        reportAdError(t)
    }
}
