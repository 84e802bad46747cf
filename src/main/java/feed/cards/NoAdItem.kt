package feed.cards

import flipboard.service.FeedAdManager

/** Ad slot item for a slot that has no ad. */
class NoAdItem(adHolder: FeedAdManager.AdSlot) : AdPackageItem<FeedAdManager.AdSlot>(
    FeedHeaderViewType.AD_NO_AD,
    adHolder,
    allowShowTopDivider = false,
    allowShowBottomDivider = false,
)
