package app.ads3

import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import ads.AdHelper
import ads.BrandSafetyTargeting
import app.util.nullIfEmpty
import flipboard.model.FeedItem
import pp.w0_2

fun FeedItem.buildBrandSafetyTargeting(isBriefing: Boolean): BrandSafetyTargeting? {
    if (!AdHelper.shouldAddBrandSafety(isBriefing)) {
        return null
    }
    val currUrl = if (this.isVideo) videoUrl else sourceURL
    return BrandSafetyTargeting(
        brandSafetyCategories = brandSafetyTags,
        brandSafetyKeywords = brandSafetyKeywords.toSet(),
        brandSafetyAdjacentTopics = brandSafetyAdjacentTopics.toSet(),
        brandSafetyIsSafeUrl = w0_2.k(currUrl),
        brandSafetyDebugUrl = currUrl,
        brandSafetyWithOptimizedVideoPlayer = brandSafetyTags.nullIfEmpty()?.contains("b:clean")
    )
}

fun NativeCustomFormatAd.mediaContentOf(): MediaContent? {
    return try {
        mediaContent
    } catch (npe: NullPointerException) {
        null
    }
}
