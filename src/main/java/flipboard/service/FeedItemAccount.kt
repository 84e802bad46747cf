package flipboard.service

import flipboard.model.FeedItem

// Service of the current user's account for this item's service, or null when not logged in to it.
fun FeedItem.loggedInService(): String? = FlipboardManager.instance.currentUser.getAccount(service)?.service

/**
 * The service of the user's account that acts on this item (likes, comments, reposts), or null when the
 * user has no account with the item's service and the Flipboard account acts on it.
 */
fun FeedItem.accountService(): String? {
    val service = socialServiceName() ?: return null
    if (service == "flipboard") return service
    return FlipboardManager.instance.currentUser.getAccount(service)?.service
}
