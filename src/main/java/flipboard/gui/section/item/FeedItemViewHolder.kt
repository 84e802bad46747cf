/*
 * Package-list view holder that wraps a CommentaryItemView, created by default with setNGL(true),
 * and binds it to each package item with no parent section.
 */
package flipboard.gui.section.item

import android.content.Context
import feed.cards.GroupablePackageItem
import feed.cards.ListItem
import feed.cards.PackageItemViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * [PackageItemViewHolder] for [CommentaryItemView].
 */
class FeedItemViewHolder(
    context: Context,
    private val view: CommentaryItemView = CommentaryItemView(context).apply { setNGL(true) }
) : PackageItemViewHolder(view) {
    override fun bind(packageItem: ListItem, section: Section) {
        // Both casts throw if packageItem is not a GroupablePackageItem or if its inner item is
        // not a FeedItem.
        view.bind(null, section, (packageItem as GroupablePackageItem<*>).item.value as FeedItem)
    }
}
