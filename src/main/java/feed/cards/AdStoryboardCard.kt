/*
 * Wraps a storyboard ad slot and exposes the feed item and section tile image to show for it.
 */
package feed.cards

import feed.cards.SectionFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FeedAdManager.AdSlot

class AdStoryboardCard(adHolder: AdSlot) : AdPackageItem<AdSlot>(AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {
    /**
     * Uses the item the ad refers to when there is one, else the ad's own item.
     */
    val item: FeedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    /**
     * Null when the ad item has no section.
     */
    val sectionImage: Image? = adHolder.ad.item.section?.tileImage
}
