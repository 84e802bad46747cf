package flipboard.service

import flipboard.model.FeedItem

// Service of the current user's account for this item's service, or null when not logged in to it.
fun FeedItem.loggedInService(): String? = FlipboardManager.instance.currentUser.getAccount(service)?.service
