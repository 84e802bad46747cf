/*
 * A sponsor header list item holding a name and an optional icon.
 */
package feed.cards

import com.flipboard.data.models.ValidImage
import feed.cards.SectionFeedAdapter.Companion.ViewType

class SponsorHeaderItem(
    val name: String,
    val icon: ValidImage?
) : ListItem(ViewType.SPONSOR_HEADER, false, false, false), PackageItemMarker
