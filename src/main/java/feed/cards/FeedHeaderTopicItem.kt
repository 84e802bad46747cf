/*
 * Carries an optional parent section and optional subsection links as a non-full-page feed header
 * item with both divider flags off.
 */
package feed.cards

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

class FeedHeaderTopicItem(
    val parentSection: Section?,
    val subsections: List<ValidSectionLink>?,
) : ListItem(
    viewType = FeedHeaderViewType.FEED_HEADER_TOPIC,
    isFullPage = false,
    allowShowTopDivider = false,
    allowShowBottomDivider = false
), PackageItemMarker
