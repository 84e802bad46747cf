/*
 * The display style usage events report for an item opened in the detail view: the kind of page
 * the item is shown on.
 */
package usage

import flipboard.model.FeedItem

object DetailViewDisplayStyle {

    @JvmStatic
    fun getDetailViewDisplayStyle(item: FeedItem): String = when {
        item.isVideo -> "video"
        item.isAudio -> "audio"
        item.isImage -> "image"
        item.isAlbum -> "album"
        item.isStatus -> "status"
        item.isSection -> "section"
        item.isPost -> "article"
        else -> item.type ?: "unknown"
    }
}
