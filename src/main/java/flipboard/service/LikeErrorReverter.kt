package flipboard.service

import flipboard.model.FeedItem
import ro.Consumer

internal class LikeErrorReverter(private val item: FeedItem, private val service: String, private val like: Boolean) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        item.setLikedOnService(service, !like)
    }
}
