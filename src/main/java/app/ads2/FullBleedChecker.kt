/*
 * Decides whether a feed item's image may fill its parent edge to edge.
 */
package app.ads2

import app.feed.FeedItem2
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import kotlin.math.abs

object FullBleedChecker {
    fun isFullBleed(item: FeedItem2<FeedItem>, image: ValidImage?, parentWidth: Int, parentHeight: Int): Boolean {
        if (item.value.nsfw > 0) return false
        if (image == null) return false
        if (!image.isStill) return false
        // The image may be scaled up at most 2.5 times: a 1080-pixel-wide parent needs an original
        // width of at least 432.
        if (image.originalWidth * 2.5f < parentWidth) return false
        if (image.originalHeight * 2.5f < parentHeight) return false
        val screenRatio = parentWidth / parentHeight.toFloat()
        // A zero parentHeight makes the ratio infinite or NaN, so the comparison is false.
        return abs(image.aspectRatio - screenRatio) < ConfigSettingStore.getConfig().imageMaxFullBleedRatioDifference
    }
}
