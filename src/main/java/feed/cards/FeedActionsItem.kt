/*
 * Marks the feed-actions row of a section feed, optionally for an edition.
 */
package feed.cards

class FeedActionsItem(
        val isEdition: Boolean = false
) : ListItem(SectionFeedAdapter.Companion.ViewType.FEED_ACTIONS, false, true, false)
