package flipboard.gui.section

import ro.e_2
import flipboard.service.FeedAdManager

internal class AdPageIncrementTwo(private val adSlot: FeedAdManager.AdSlot) : e_2<Throwable> {
    fun advancePageByTwo(error: Throwable) {
        adSlot.ad.page = adSlot.ad.page + 2
    }

    override fun accept(t: Throwable) {
        advancePageByTwo(t)
    }
}
