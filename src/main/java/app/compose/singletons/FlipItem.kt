/*
 * Defines the closed set of items that the create-flip flow emits, including the items the
 * continuations in this package send to viewModel.status. Marker objects carry no data, SimpleItem
 * subclasses carry no URL, and every UrlItem carries a url that the submit step reads through a
 * cast. MediaItem adds attribution, a social id and a creation time, and the submit step sends
 * that social id as the oid. Subclasses expose the same getter names, such as imageUrl, title,
 * publisherName and publishedAt, but no shared interface declares them, so a reader has to match
 * on the concrete type.
 */
package app.compose.singletons

import android.graphics.drawable.Drawable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

sealed class FlipItem {

    /**
     * Marker with no members, so it is only useful in type checks; ArticleItem and DrawableItem
     * implement it and MediaItem subclasses do not.
     */
    interface Linkable

    object NoneItem : FlipItem()
    object EmptyItem : FlipItem()
    object BlankItem : FlipItem()
    /**
     * Subclasses have no url, so the submit step sends an empty url for them.
     */
    abstract class SimpleItem : FlipItem()
    /**
     * The url is stored once here and reused by subclass getters, for example
     * DrawableItem.imageUrl and CaptionedItem.imageUrl.
     */
    abstract class UrlItem(val url: String) : FlipItem()
    class ArticleItem(
        url: String,
        val title: String?,
        private val description: String?,
        val author: String?,
        val image: String?,
        val publisherName: String?,
        val publisherAvatar: String?,
        val articleDate: Long
    ) : UrlItem(url), Linkable {
        // The names the content screen reads the article under
        val imageUrl: String? get() = image
        val publisherImageUrl: String? get() = publisherAvatar
        val publishedAt: Long get() = articleDate
        /**
         * Parsed with OkHttp on each read; the result is null when url is not a valid http or
         * https URL, otherwise only the host part is returned.
         */
        val domain: String? get() = url.toHttpUrlOrNull()?.host
    }

    class DrawableItem(
        url: String,
        val drawable: Drawable?
    ) : UrlItem(url), Linkable {
        /**
         * Unlike the other imageUrl getters this one is non-null, because it returns the item's
         * own url.
         */
        val imageUrl: String get() = url
    }

    abstract class MediaItem(
        url: String,
        val flipAttributionAvatar: String?,
        private val fromSectionId: String?,
        val itemSocialId: String?,
        val dateCreated: Long
    ) : UrlItem(url) {
        /**
         * The avatar of the flipping attribution stands in as the publisher image for both media
         * subclasses.
         */
        val publisherImageUrl: String? get() = flipAttributionAvatar
        val publishedAt: Long get() = dateCreated
    }

    class CaptionedItem(
        url: String,
        val caption: String?,
        val isImage: Boolean,
        val flipAttributionName: String?,
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        itemSocialId: String?,
        dateCreated: Long
    ) : MediaItem(url, flipAttributionAvatar, fromSectionId, itemSocialId, dateCreated) {
        val hasImage: Boolean get() = isImage
        /**
         * Non-null only when isImage is true, so a captioned item built from any type other than
         * "image" reports no image even though url is set.
         */
        val imageUrl: String? get() = if (isImage) url else null
        val title: String? get() = caption
        val publisherName: String? get() = flipAttributionName
        /**
         * Description comes from the item attribution name and not from the caption, which is
         * exposed as title instead.
         */
        val description: String? get() = itemAttributionName
    }

    class FlipLinkItem(
        url: String,
        val itemThumbnail: String?,
        val itemTitle: String?,
        val flipAttributionName: String?,
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        articleSocialId: String?,
        dateCreated: Long
    ) : MediaItem(url, flipAttributionAvatar, fromSectionId, articleSocialId, dateCreated) {
        val imageUrl: String? get() = itemThumbnail
        val title: String? get() = itemTitle
        val publisherName: String? get() = flipAttributionName
        val description: String? get() = itemAttributionName
    }

    class DomainItem(
        val urlDomain: String
    ) : SimpleItem()

    /**
     * Both upload-failure continuations emit this object after reporting their error.
     */
    object CancelItem : SimpleItem()
}
