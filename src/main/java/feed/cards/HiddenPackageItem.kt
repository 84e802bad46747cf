/*
 * A ListItem shown in place of a hidden item, carrying the message resource that tells the user
 * content was hidden. Full-bleed, pinned and divider flags are copied from the wrapped item.
 * Selection only toggles a local expanded flag, which starts false, and isChecked reports the
 * wrapped item's isInGroup as read at construction.
 */
package feed.cards

import app.feed.FeedItem2
import flipboard.model.FeedItem

/**
 * Stands in for an item that has been hidden, meant to notify the user of hidden content
 */
class HiddenPackageItem(
        /**
         * The corresponding original item
         */
        val originalItem: GroupablePackageItem<FeedItem2<FeedItem>>,
        /**
         * The string resource id which is used to indicate to the user that content is hidden
         */
        val messageResId: Int) : ListItem(SectionFeedAdapter.Companion.ViewType.HIDDEN_ITEM, originalItem.isFullPage,
        originalItem.allowShowTopDivider, originalItem.allowShowBottomDivider), Selectable, ItemMarker {

    /**
     * Taken over from the original item
     */
    private val allowed: Boolean = originalItem.isInGroup()

    /**
     * Whether this notice is selected
     */
    private var expanded: Boolean = false

    /**
     * The selection state lives only in this object and is not passed on to originalItem.
     */
    override fun setSelected(selected: Boolean) {
        expanded = selected
    }

    override fun isSelected(): Boolean {
        return expanded
    }

    override fun isInGroup(): Boolean {
        return allowed
    }
}
