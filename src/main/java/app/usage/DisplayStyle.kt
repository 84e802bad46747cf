/*
 * Maps feed items and ads to short style strings, taking the first matching case in a fixed order.
 */
package app.usage

import ads.is300x250
import ads.is300x600
import ads.is360x470
import app.ads2.VideoSourceResolver
import app.browser.CustomTabs
import flipboard.gui.section.item.ItemLayoutStyle
import flipboard.model.Ad
import flipboard.model.FeedItem

/**
 * Section and media checks come before the webview cases, so a video reports video_ plus its
 * resolved source; after those, custom tabs, when available, outrank AMP.
 */
val FeedItem.detailViewDisplayStyle: String
    get() {
        return when {
            isSection -> section?.feedType ?: "section"
            isImage -> "image"
            isVideo -> "video_${VideoSourceResolver.resolveSource(videoUrl, mimeType, service, h264URL).usageName}"
            isDiscoMod -> when (discoModStyle) {
                ItemLayoutStyle.GRID -> "grid"
                ItemLayoutStyle.CAROUSEL -> "carousel"
            }
            CustomTabs.isAvailable -> "custom_tabs_webview_${CustomTabs.packageName}"
            isAMP -> "amp_webview"
            else -> "embedded_webview"
        }
    }

/**
 * Order matters: a sponsored storyboard that is also full page reports promoted_storyboard, and
 * anything matching no case reports unknown.
 */
internal fun Ad.displayStyle(): String = when {
    item?.isSponsoredStoryboard == true -> "promoted_storyboard"
    isNoAd -> "no_ad"
    isFullPage || item?.isMraidFullBleed == true || item?.isCinemaLoop == true -> "fullscreen"
    isVast -> "vast"
    isDfpVideoAd() -> "native_video"
    is300x250() -> "300x250"
    is300x600 -> "300x600"
    is360x470 -> "360x470"
    item?.isNativeAd == true || item?.isNativeAdx == true -> "native_display"
    item?.isGroup == true -> "promoted_collection"
    else -> "unknown"
}
