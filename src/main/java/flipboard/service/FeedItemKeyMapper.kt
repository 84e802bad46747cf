package flipboard.service

import flipboard.model.FeedItem

internal object FeedItemKeyMapper : Function1<FeedItem, CharSequence> {

    override fun invoke(item: FeedItem): CharSequence {
        // The hash code is appended as an unsigned 32-bit value.
        return item.id + (item.getHashCode().toLong() and 0xFFFFFFFFL)
    }
}
