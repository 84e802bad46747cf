/*
 * Tells DiffUtil when two feed items are the same item (matching id) and when their contents match
 * (equals).
 */
package flipboard.model

import androidx.recyclerview.widget.DiffUtil

class FeedItemDiffCallback internal constructor() : DiffUtil.ItemCallback<FeedItem>() {
    override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
        // Kotlin's == is null-safe, so two items that both have null ids count as the same item.
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
        return oldItem == newItem
    }
}
