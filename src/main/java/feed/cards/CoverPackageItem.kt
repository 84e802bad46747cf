package feed.cards

import app.feed.SelreDexItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * Base of the feed headers built from a section's cover item: the cover's title, description and
 * image, and the author's avatar and section link.
 */
abstract class CoverPackageItem(
    viewType: FeedHeaderViewType,
    val coverItem: SelreDexItem<FeedItem>,
) : ListItem(viewType, false, false, true) {
    val title: String = coverItem.title
    val description: String? = coverItem.description
    val image: ValidImage? = coverItem.image
    val imageAttribution: String? = coverItem.imageAttribution
    val headerImage: ValidImage? = coverItem.authorImage
    val sectionLink: ValidSectionLink? = coverItem.authorSectionLink
}
