/*
 * Turns a status item, with optional content, into a groupable list item. It picks the row's view
 * type and exposes the title, number label, section links and a content wrapper.
 */
package feed.cards

import app.feed.FeedItem2
import app.feed.SectionItem
import app.feed.StatusItem
import com.flipboard.data.models.ValidSectionLink
import feed.cards.SectionFeedAdapter.Companion.ViewType
import feed.cards.SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_COMPOSE
import feed.cards.SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_MEDIUM
import feed.cards.SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION
import feed.cards.SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore

class StatusItemCard(
    statusItem: StatusItem<FeedItem>,
    contentItem: FeedItem2<FeedItem>?,
    size: FeedItem2.ItemSize,
    number: Int?,
    isInGroup: Boolean
) : GroupablePackageItem<FeedItem2<FeedItem>>(resolveStyle(size, contentItem), contentItem ?: statusItem, isInGroup) {

    val statusItem: StatusItem<FeedItem> = statusItem
    val contentHolder: PackageItemInfo? = contentItem?.let { PackageItemInfo(it) }
    val title = statusItem.text
    private val number = number
    /**
     * A number of 3 gives the label "3."; a null number gives a null label.
     */
    val numberLabel = number?.let { "$it." }
    val validSectionLinks: List<ValidSectionLink> = statusItem.sectionLinks

    companion object {
        /**
         * Compose needs all three: a non-null StatusItem content item, the config flag, and
         * imageUrl equal to "flipboard". A null content item gives a null imageUrl, so it never
         * gets compose. SectionItem content maps to the section style. Any other case takes the
         * given size, or defaultSize when Undefined, and maps Small to small and every other size
         * to medium.
         */
        fun resolveStyle(size: FeedItem2.ItemSize, contentItem: FeedItem2<FeedItem>?): ViewType {
            // The compose style is only used for "flipboard" status items when Venetia notes are enabled
            return if ((contentItem != null && contentItem !is StatusItem<*>) || !ConfigSettingStore.getConfig().getEnableVenetiaNotes() || contentItem?.imageUrl != "flipboard") {
                if (contentItem is SectionItem) {
                    ITEM_STATUS_SECTION
                } else {
                    val itemSize =
                        if (size == FeedItem2.ItemSize.Undefined) SectionFeedAdapter.defaultSize else size
                    when (itemSize) {
                        FeedItem2.ItemSize.Small -> ITEM_STATUS_SMALL
                        else -> ITEM_STATUS_MEDIUM
                    }
                }
            } else ITEM_STATUS_COMPOSE
        }
    }
}
