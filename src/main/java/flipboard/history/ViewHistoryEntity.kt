/*
 * Holds one viewed feed item as a flat record: its id, the view time in seconds and its display
 * strings. It also supplies the diff rules the paging adapter uses. The factory turns a raw feed
 * item into a record only for posts, section items and videos.
 */
package flipboard.history

import androidx.recyclerview.widget.DiffUtil
import app.feed.FeedItem2
import app.feed.Post
import app.feed.SectionItem
import app.feed.Video
import flipboard.model.FeedItem
import flipboard.model.toValidItem

data class ViewHistoryEntity(
    val id: String,
    val timeViewedSeconds: Long,
    val validItem: FeedItem2<FeedItem>,
    val title: String?,
    val publisherName: String?,
    val domainName: String?,
    val type: String
) {
    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                // Identity is the id alone, so a re-viewed item with a new timestamp counts as the
                // same row and is then reported as changed.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                // Data-class equality compares every field, including timeViewedSeconds and the
                // wrapped item.
                return oldItem == newItem
            }

        }

        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            // An item that cannot be converted is never recorded.
            val validItem = feedItem.toValidItem(false) ?: return null
            if (validItem is Post || validItem is SectionItem || validItem is Video) {
                return ViewHistoryEntity(
                    validItem.core.id,
                    System.currentTimeMillis() / 1000,
                    validItem,
                    ViewHistoryHelper.title(validItem),
                    ViewHistoryHelper.publisherName(validItem),
                    validItem.slug,
                    validItem.type
                )
            }
            // Any other converted item kind falls through here and is not recorded.
            return null
        }
    }
}
