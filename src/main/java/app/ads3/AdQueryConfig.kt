/*
 * Picks which ad slot sizes a feed may request and then narrows them for each query. Construction
 * compares a fixed app version with each size's minimum version from remote config, once, and
 * keeps the result in enabledAdSizes. getAdSizesFor can then be called many times with the space
 * available at that moment.
 */
package app.ads3

import app.util.VersionUtils
import com.google.android.gms.ads.AdSize
import flipboard.service.ConfigSettingStore

class AdQueryConfig(
    val feedId: String,
    val gamAdUnitId: String?,
    val isBriefingApp: Boolean,
    allowedAdSizes: List<AdSlotSize>
) {

    /**
     * The version compared against each size's configured minimum; briefing and non-briefing
     * builds use different values.
     */
    private val appVersion: String =
            if (isBriefingApp) "3.4.4" else "4.3.25"

    private val minAppVersions: Map<String, String> =
            if (isBriefingApp) ConfigSettingStore.getConfig().dfpMinAppVersionBannerBriefing
            else ConfigSettingStore.getConfig().dfpMinAppVersionBanner

    val enabledAdSizes: List<AdSlotSize>

    init {
        val enabledAdSizes = arrayListOf<AdSlotSize>()
        allowedAdSizes.forEach {
            // A size with no entry in the config map is dropped, so an empty map disables every
            // size.
            val minAppVersion = minAppVersions[it.key]
            if (minAppVersion != null && VersionUtils.isAtLeast(appVersion, minAppVersion)) {
                enabledAdSizes.add(it)
            }
        }
        this.enabledAdSizes = enabledAdSizes
    }

    /**
     * Provide what ad space is available at the moment of the query, which we will use to filter
     * out AdSizes where we don't have enough space.
     */
    fun getAdSizesFor(availableWidthDp: Int, availableHeightDp: Int): Array<AdSize> {
        val adSizes = buildList<com.google.android.gms.ads.AdSize> {
            enabledAdSizes.forEach { adSlotSize ->
                if (adSlotSize.shouldCheckAvailableSpace &&
                    (availableWidthDp < adSlotSize.width || availableHeightDp < adSlotSize.height)) {
                    // If not enough space, skip this AdSize
                    return@forEach
                }
                add(adSlotSize.adSize)
            }
        }
        // Copies into an array in the same order as enabledAdSizes; the result can be empty, and
        // queryGamAd then skips the load.
        return Array(adSizes.size) { index ->
            adSizes[index]
        }
    }

    override fun toString(): String =
        "{isBriefingApp=$isBriefingApp, feedId=$feedId, gamAdUnitId=$gamAdUnitId, enabledAdSizes=$enabledAdSizes}"
}
