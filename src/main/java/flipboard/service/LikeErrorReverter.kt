/*
 * On any error, sets the item's liked state on the given service to the opposite of the requested
 * value.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Consumer
internal class LikeErrorReverter(private val item: FeedItem, private val service: String?, private val like: Boolean) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        item.setLikedOnService(service, !like)
    }
}
