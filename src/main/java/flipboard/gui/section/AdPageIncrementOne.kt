package flipboard.gui.section

import ro.e_2
import flipboard.service.FeedAdManager

internal class AdPageIncrementOne(private val adSlot: FeedAdManager.AdSlot) : e_2<Throwable> {
    fun advancePageByOne(error: Throwable) {
        adSlot.ad.page = adSlot.ad.page + 1
    }

    override fun accept(t: Throwable) {
        advancePageByOne(t)
    }
}
