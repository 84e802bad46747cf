package notification

import flipboard.model.FeedItem

class NotificationListItem(
    val type: ListItemType,
    val notificationItem: FeedItem? = null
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
    }
}
