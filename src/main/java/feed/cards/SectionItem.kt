/*
 * Card model for a section entry in a package. It copies image, title, author name, avatar,
 * section link and follower count from the feed item at construction, and keeps a mutable selected
 * flag.
 */
package feed.cards

import app.ads2.formatHashPrefix
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class SectionItem(item: app.feed.SectionItem<FeedItem>, isInGroup: Boolean)

    : GroupablePackageItem<app.feed.SectionItem<FeedItem>>(SectionFeedAdapter.Companion.ViewType.ITEM_SECTION, item, isInGroup) {

    val thumbnail: ValidImage? = item.image
    /**
     * Topic titles get hash-prefix formatting; every other feed type keeps the raw title.
     */
    val title: CharSequence = if (item.feedType == "topic") item.title.formatHashPrefix() else item.title
    val sectionKey: String = item.authorName
    val avatar: ValidImage? = item.authorImage
    val link: ValidSectionLink = item.sectionLink
    val linkUrl: String = link.remoteId
    val sortOrder: Int? = item.followers

    override fun setSelected(selected: Boolean) {
        mIsSelected = selected
    }

    override fun isSelected(): Boolean = mIsSelected

    private var mIsSelected: Boolean = false
}
