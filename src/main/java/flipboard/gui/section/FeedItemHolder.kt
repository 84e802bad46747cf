package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Simple wrapper around a [FeedItem].
 */
class FeedItemHolder(val item: FeedItem)
