/*
 * A list item that wraps an AdSlot under the AD_CONSTRUCTED_NATIVE view type.
 */
package feed.cards

import flipboard.service.FeedAdManager

class AdPackageItem2(adHolder: FeedAdManager.AdSlot) :
        BaseAdItem<FeedAdManager.AdSlot>(SectionFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
