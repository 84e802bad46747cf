/*
 * Base for package list items that wrap one feed item, allow both dividers, and carry a settable
 * selection flag plus an in-group flag fixed at construction.
 */
package feed.cards

import app.feed.FeedItem2
import flipboard.model.FeedItem

abstract class GroupablePackageItem<T : FeedItem2<FeedItem>>(
    viewType: FeedHeaderViewType,
    val item: T,
    private val isInGroup: Boolean,
    isFullPage: Boolean = false
) : ListItem(viewType, isFullPage, true, true), Selectable, ItemMarker {
    /**
     * Starts false and changes only through setSelected.
     */
    private var selected: Boolean = false

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean = selected

    /**
     * Returns true if this package item is part of a group.
     */
    override fun isInGroup(): Boolean = isInGroup
}
