/*
 * Derives card display fields from a FeedItem2 by checking its concrete subtype. Every value is
 * computed once at construction, and subtypes not listed fall back to null or false.
 */
package feed.cards

import android.text.format.DateUtils
import app.ads2.formatHashPrefix
import app.feed.AuthorInfo
import app.feed.FeedItem2
import app.feed.AlbumItem
import app.feed.ImageItem
import app.feed.PlayableItem
import app.feed.Post
import app.feed.SectionItem
import app.feed.StatusItem
import app.feed.Video
import app.feed.VideoItem
import app.util.nullIfBlank
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class PackageItemInfo(val item: FeedItem2<FeedItem>) {
    /**
     * For Post and ImageGallery, picks the image with the largest pixel area. For example, 80×80
     * (6400) wins over 100×50 (5000).
     */
    val image: ValidImage? = when (val v = item) {
        is Post -> v.images?.maxByOrNull { image -> image.originalWidth * image.originalHeight }
        is PlayableItem -> v.artworkUrl
        is Video -> v.coverImage
        is AlbumItem -> v.images.maxByOrNull { image -> image.originalWidth * image.originalHeight }
        is ImageItem -> v.image
        is SectionItem -> v.image
        else -> null
    }

    val sponsored: Boolean = item is Video

    val duration: String? = (item as? VideoItem)?.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }

    val title: CharSequence? = when (val v = item) {
        is Post -> v.title
        is PlayableItem -> listOf(v.title, v.subtitle).joinToString(" - ")
        is Video -> v.title
        is AlbumItem -> v.title
        is ImageItem -> v.title
        is StatusItem -> v.text
        is SectionItem -> if (v.feedType == "topic") v.title.formatHashPrefix() else v.title
        else -> null
    }

    val sectionLink: ValidSectionLink? = (item as? AuthorInfo)?.authorSectionLink

    val authorImage: ValidImage? = (item as? SectionItem)?.authorImage

    val source: String? = when (val v = item) {
        is SectionItem -> v.authorName
        is StatusItem -> v.authorName
        else -> sectionLink?.title?.nullIfBlank() ?: item.slug?.nullIfBlank()
    }

    val highPriority: Boolean = item.label == "high"

    val featured: Boolean = (item as? SectionItem)?.isStoryboardSection ?: false
}
