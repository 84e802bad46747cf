/*
 * RxJava error consumer that moves the slot's ad one page later each time the stream it handles
 * fails; the error is not inspected.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import flipboard.service.FeedAdManager

internal class AdPageIncrementOne(private val adSlot: FeedAdManager.AdSlot) : Consumer<Throwable> {
    fun advancePageByOne(error: Throwable) {
        // Plain read-modify-write with no locking: page 3 becomes 4.
        adSlot.ad.page = adSlot.ad.page + 1
    }

    override fun accept(t: Throwable) {
        advancePageByOne(t)
    }
}
