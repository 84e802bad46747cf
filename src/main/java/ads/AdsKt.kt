/*
 * Helpers for ad slots and ad items. They tear down an ad's native objects according to the view
 * showing it, match an item against fixed banner sizes, and decide from config settings whether
 * brand safety applies to an ad.
 */
package ads

import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.section.item.AdItemView3
import flipboard.gui.section.item.MraidItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.ConfigSettingStore

/**
 * Checks run in order; a view of no listed type gets both DFP ad objects destroyed.
 */
fun FeedAdManager.AdSlot.destroyAd() {
    val view = adView
    if (view is HomescreenMraidAdView) {
        view.pauseMraid()
    } else if (view is AdItemView3) {
        view.destroyAd()
    } else if (view is MraidItemView) {
        ad.item?.dfpNativeCustomTemplateAd?.destroy()
        view.destroy()
    } else {
        ad.item?.dfpUnifiedNativeAd?.destroy()
        ad.item?.dfpNativeCustomTemplateAd?.destroy()
    }
}

val Ad.is300x250Mraid: Boolean get() = item?.matchesAdSize(300, 250) ?: false

val Ad.is300x600Mraid: Boolean get() = item?.matchesAdSize(300, 600) ?: false

val Ad.is360x470Mraid: Boolean get() = item?.matchesAdSize(360, 470) ?: false

val Ad.isBrandSafetyApplicable: Boolean
    get() {
        // Uses the item the ad refers to when there is one, else the ad's own item; an ad with
        // neither gives false.
        val item = item?.refersTo ?: item ?: return false
        if (ad_type == "no-ad") return false
        val config = ConfigSettingStore.config
        // The first matching branch wins. An item with isMraidAd set returns false before any size
        // check, while an ad without refersTo whose Adx item lists 300x600 in dfp_ad_sizes reaches
        // the 300x600 config flag.
        return if (item.dfpNativeCustomTemplateAd != null) {
            item.isBrandSafetyAd
        } else if (item.isNativeAdx) {
            config.useBrandSafetyWithNativeSystemTemplateAds
        } else if (item.isMraidAd) {
            false
        } else if (item.isMraidFullBleed) {
            config.useBrandSafetyWithFullscreenBannerAds
        } else if (is300x250Mraid) {
            config.useBrandSafetyWith300x250BannerAds
        } else if (is300x600Mraid) {
            config.useBrandSafetyWith300x600BannerAds
        } else if (is360x470Mraid) {
            config.useBrandSafetyWith360x470BannerAds
        } else {
            false
        }
    }

fun FeedItem.matchesAdSize(width: Int, height: Int): Boolean {
    return when {
        // MRAID items compare their single size; Adx items match when any entry in dfp_ad_sizes
        // has the exact width and height.
        isMraidAd -> size?.let { size -> size.width == width && size.height == height } ?: false
        isMraidAdx -> dfp_ad_sizes?.find { size -> size.width == width && size.height == height } != null
        else -> false
    }
}
