package feed.cards

import flipboard.service.FeedAdManager.AdSlot

/**
 * [BaseAdItem] Acts as an abstraction for any ad types
 * [T] type of the ad holder
 * [viewType] is the view holder type
 * [adHolder] holds the ad shown by this item
 * [isFullPage] determines how the ui is drawn
 */
abstract class BaseAdItem<T : AdSlot>(
    viewType: FeedHeaderViewType,
    val adHolder: T,
    isFullPage: Boolean = false,
    allowShowTopDivider: Boolean = true,
    allowShowBottomDivider: Boolean = true,
) : ListItem(viewType, isFullPage, allowShowTopDivider, allowShowBottomDivider) {

    var drift: Int = 0
        set(value) {
            adHolder.ad.adDrift = value
            field = value
        }
}
