/*
 * RxJava error consumer that moves the slot's ad two pages later each time the stream it handles
 * fails; the error is not inspected.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import flipboard.service.FeedAdManager

internal class AdPageIncrementTwo(private val adSlot: FeedAdManager.AdSlot) : Consumer<Throwable> {
    fun advancePageByTwo(error: Throwable) {
        // Plain read-modify-write with no locking: page 3 becomes 5.
        adSlot.ad.page = adSlot.ad.page + 2
    }

    override fun accept(t: Throwable) {
        advancePageByTwo(t)
    }
}
