/*
 * Wraps a native DFP ad slot as a list item of the constructed-native-DFP view type.
 */
package feed.cards

import feed.cards.SectionFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP
import flipboard.service.FeedAdManager.AdSlot

class NativeDfpAdCard(adHolder: AdSlot) : AdPackageItem<AdSlot>(AD_CONSTRUCTED_NATIVE_DFP, adHolder)
