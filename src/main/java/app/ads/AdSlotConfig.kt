/*
 * Flags for which ad slot sizes and formats are enabled; promoted collections are off by default.
 */
package app.ads

class AdSlotConfig(
    val enable300x250Ads: Boolean = true,
    val enable300x600Ads: Boolean = true,
    val enable360x470Ads: Boolean = true,
    val enableFullPageAds: Boolean = true,
    val enablePromotedCollection: Boolean = false
)
