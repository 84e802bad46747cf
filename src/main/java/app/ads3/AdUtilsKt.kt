/*
 * Helpers used when requesting ads: one builds brand-safety targeting from a feed item, or returns
 * null when brand safety is off; the other reads a custom-format ad's media content, turning a
 * thrown NullPointerException into null.
 */
package app.ads3

import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import ads.AdHelper
import ads.BrandSafetyTargetingKeys
import app.util.nullIfEmpty
import flipboard.model.FeedItem

fun FeedItem.buildBrandSafetyTargeting(isBriefing: Boolean): BrandSafetyTargetingKeys? {
    if (!AdHelper.shouldAddBrandSafety(isBriefing)) {
        return null
    }
    // Videos use their video URL and other items their source URL; a null URL leaves contentUrls
    // empty.
    val currUrl = if (this.isVideo) videoUrl else sourceURL
    return BrandSafetyTargetingKeys(
        tags = brandSafetyTags.toSet(),
        keywords = brandSafetyKeywords.toSet(),
        adjacentTopics = brandSafetyAdjacentTopics.toSet(),
        contentUrls = setOfNotNull(currUrl),
        firstContentUrl = currUrl,
        isFirstUrlClean = brandSafetyTags.nullIfEmpty()?.contains("b:clean")
    )
}

fun NativeCustomFormatAd.mediaContentOf(): MediaContent? {
    return try {
        mediaContent
    } catch (npe: NullPointerException) {
        null
    }
}
