/*
 * List item that wraps a feed ad slot under the VAST ad view type.
 */
package feed.cards

import flipboard.service.FeedAdManager

class AdVastItem(adHolder: FeedAdManager.AdSlot) : BaseAdItem<FeedAdManager.AdSlot>(SectionFeedAdapter.Companion.ViewType.AD_VAST, adHolder) {
}
