package notification

import flipboard.model.FeedItem

class NotificationListItem(
    val type: ListItemType,
    val feedItem: FeedItem? = null
) {
    enum class ListItemType() {
        ITEM,
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        TYPE_COUNT,
    }

    companion object NotificationListItemFactory {
        fun createItem(feedItem: FeedItem) = NotificationListItem(ListItemType.ITEM, feedItem)
        fun createLoadMore() = NotificationListItem(ListItemType.LOAD_MORE)
        fun createNetworkError() = NotificationListItem(ListItemType.NETWORK_ERROR)

        fun from(feedItem: FeedItem) = createItem(feedItem)

        /** The row shown when the list is empty because there is no connection. */
        val NetworkCellError = createNetworkError()

        /** The row at the end of a feed that has more pages to load. */
        val LoadingIndicator = createLoadMore()
    }
}
