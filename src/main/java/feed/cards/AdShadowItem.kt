/*
 * Feed list item wrapping an ad slot under the AD_SHADOW view type.
 */
package feed.cards

import flipboard.service.FeedAdManager

class AdShadowItem(adHolder: FeedAdManager.AdSlot) :
  BaseAdItem<FeedAdManager.AdSlot>(
    viewType = FeedHeaderViewType.AD_SHADOW,
    adHolder = adHolder)
