/*
 * Filters a lazy sequence of feed items for brand safety against the last regular preceding group
 * and against ads that carry brand safety keys. Because a sequence passes each element through
 * every stage before pulling the next one, the mutable state updated in the onEach stage already
 * includes the current item when the final filter runs. The order of the stages therefore decides
 * what each item is checked against.
 */
package app.ads2

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.util.BrandSafetyChecker

/**
 * Applies brand safety checks to feed items: against the last regular preceding group,
 * and between ads carrying brand safety keys and the other items seen so far.
 */
fun Sequence<FeedItem>.paginateFeedItems(precedingGroups: List<Group>): Sequence<FeedItem> {
    // Collects every item without brand safety keys that has passed the earlier filters. Each
    // keyed ad is checked against this list.
    val modifiableItems = mutableListOf<FeedItem>()

    var lastAdItem: FeedItem? = null
    // Null when no preceding group has a REGULAR page type. That null is passed unchanged to each
    // checker call.
    val lastRegularGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }

    return this
            .filter { BrandSafetyChecker.instance.isBrandSafeWithGroup(it, lastRegularGroup) }
            .filter {
                if (it.isGroup)
                    // A group item survives only if all of its children pass. A group whose items
                    // list is null is dropped.
                    it.items?.all { BrandSafetyChecker.instance.isBrandSafeAfterPrecedingAd(it, lastRegularGroup) } ?: false
                else BrandSafetyChecker.instance.isBrandSafeAfterPrecedingAd(it, lastRegularGroup)
            }
            .onEach {
                // Keyed ads replace lastAdItem and stay out of modifiableItems. An ad holder with
                // null keys falls to the else branch.
                if (it.adHolder?.brandSafetyKeys != null) {
                    lastAdItem = it
                }
                else modifiableItems.add(it)
            }
            .filter { item ->
                item.adHolder?.let { adHolder ->
                    adHolder.brandSafetyKeys?.let { brandSafetyKeys ->
                        modifiableItems.all { BrandSafetyChecker.instance.isBrandSafe(it, adHolder.ad, brandSafetyKeys) }
                    }
                } ?: run {
                    // For items that are not keyed ads, a missing lastAdItem, keys or flintAd
                    // keeps the item. Otherwise the item is kept only if it is brand safe with
                    // that ad. A keyed ad arriving first is checked against an empty list, so
                    // all() returns true and the ad is kept.
                    lastAdItem?.let {
                        !(it.adHolder?.brandSafetyKeys?.let { itBrandSafetyKeys ->
                            it.flintAd?.let { itFlintAd ->
                                !BrandSafetyChecker.instance.isBrandSafe(item, itFlintAd, itBrandSafetyKeys)
                            }
                        } ?: false)
                    } ?: true
                }
            }
}
