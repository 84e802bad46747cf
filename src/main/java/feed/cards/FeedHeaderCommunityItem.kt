/*
 * A list item that marks the community feed header.
 */
package feed.cards

import feed.cards.SectionFeedAdapter.Companion.ViewType

class FeedHeaderCommunityItem : ListItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false), PackageItemMarker
