package app.ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section

/**
 * Extension functions for FeedItem.
 */

object SectionItemUtils {

    /**
     * Extension function: unwrapActivityItem for FeedItem
     * Unwraps activity items to get the item they refer to
     */
    fun FeedItem.unwrapActivityItem(): FeedItem {
        return if (isActivityItem) refersTo ?: this else this
    }

    /**
     * Extension function: sectionFromItem for FeedItem
     * Creates/gets a Section object from the FeedItem's section field
     */
    fun FeedItem.sectionFromItem(): Section? {
        val sectionLink = section ?: return null
        val currentUser = FlipboardApp.get().currentUser
        return currentUser.getOrAddSection(
            sectionLink.remoteid,
            sectionLink.feedType,
            sectionLink.title,
            sectionLink.service,
            sectionLink.image?.originalURL,
            false
        )
    }
}
