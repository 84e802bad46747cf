/*
 * Feed header package item built from a section cover item. It carries two display flags that are
 * fixed at construction and exposed through getters.
 */
package feed.cards

import app.feed.SelreDexItem
import flipboard.model.FeedItem

class CoverHeaderItem(coverItem: SelreDexItem<FeedItem>, private val showAuthorFollowButton: Boolean, private val hideBrackets: Boolean) : CoverPackageItem(SectionFeedAdapter.Companion.ViewType.FEED_HEADER_PACKAGE, coverItem) {

    fun shouldHideBrackets(): Boolean {
        return hideBrackets
    }

    fun shouldShowAuthorFollowButton(): Boolean {
        return showAuthorFollowButton
    }
}
