package app.compose.singletons

import android.graphics.drawable.Drawable

sealed class FlipItem {

    interface Linkable

    object NoneItem : FlipItem()
    object EmptyItem : FlipItem()
    object BlankItem : FlipItem()
    abstract class SimpleItem : FlipItem()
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
    ) : UrlItem(url), Linkable

    class DrawableItem(
        url: String,
        val drawable: Drawable
    ) : UrlItem(url), Linkable

    abstract class MediaItem(
        url: String,
        val flipAttributionAvatar: String?,
        private val fromSectionId: String?,
        val itemSocialId: String?,
        val dateCreated: Long
    ) : UrlItem(url)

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
    ) : MediaItem(url, flipAttributionAvatar, fromSectionId, itemSocialId, dateCreated)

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
    ) : MediaItem(url, flipAttributionAvatar, fromSectionId, articleSocialId, dateCreated)

    class DomainItem(
        val urlDomain: String
    ) : SimpleItem()

    object CancelItem : SimpleItem()
}
