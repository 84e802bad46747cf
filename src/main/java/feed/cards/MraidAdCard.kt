/*
 * Maps an MRAID ad slot to a list item. Its view type and its full-bleed flag both come from the
 * ad item's isMraidFullBleed, so the two always agree.
 */
package feed.cards

import feed.cards.SectionFeedAdapter.Companion.ViewType
import feed.cards.SectionFeedAdapter.Companion.ViewType.AD_MRAID
import feed.cards.SectionFeedAdapter.Companion.ViewType.AD_MRAID_FULL_PAGE
import flipboard.service.FeedAdManager.AdSlot

class MraidAdCard(adHolder: AdSlot) : AdPackageItem<AdSlot>(resolveStyle(adHolder), adHolder, isFullBleed(adHolder)) {

    companion object {
        /**
         * In the companion because the constructor calls it while building the superclass
         * arguments.
         */
        fun resolveStyle(adHolder: AdSlot): ViewType {
            return if (isFullBleed(adHolder)) {
                AD_MRAID_FULL_PAGE
            } else {
                AD_MRAID
            }
        }

        fun isFullBleed(adHolder: AdSlot) = adHolder.ad.item.isMraidFullBleed
    }
}
