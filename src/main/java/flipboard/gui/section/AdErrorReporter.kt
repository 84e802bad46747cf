package flipboard.gui.section

import ro.e_2
import flipboard.service.FeedAdManager

internal class AdErrorReporter(private val adSlot: FeedAdManager.AdSlot) : e_2<Throwable> {
    fun reportAdError(error: Throwable) {
        adSlot.ad.metricValues?.ad_unsafe_position?.apply {
            FeedAdManager.logAdMetricFlag(this, adSlot.ad, false, false)
        }
    }

    override fun accept(t: Throwable) {
        reportAdError(t)
    }
}
