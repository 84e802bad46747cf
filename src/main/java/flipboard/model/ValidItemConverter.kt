/*
 * Converts raw FeedItem records into validated FeedItem2 models, returning null whenever a field a
 * model needs is missing or fails its own conversion. toValidItem is the entry point:
 * toValidItemIgnoringAds picks a model by the item's type string, then toValidItem wraps URL items
 * in NativeAd2 when an ad is attached. Every branch first builds a shared PostCore through
 * getValidCore, which can itself build a StatusItem from the first referring item by calling
 * toStatusItem, which calls getValidCore again. Activity and group items recurse into toValidItem
 * for their children, with group children marked as in a group.
 */
package flipboard.model

import app.ads2.CrashlyticsLogger
import app.feed.ActivityItem
import app.feed.Author2
import app.feed.AlbumItem
import app.feed.FeedItem2
import app.feed.FeedItem2.ItemSize
import app.feed.GroupItem
import app.feed.ImageItem
import app.feed.NativeAd2
import app.feed.PlayableItem
import app.feed.Post
import app.feed.PostCore
import app.feed.PostItemCore
import app.feed.SelreDexItem
import app.feed.SectionItem
import app.feed.SimplePost
import app.feed.StatusItem
import app.feed.UnknownItem
import app.feed.UrlItem
import app.feed.Video
import app.feed.VideoItem
import app.feed.YoutubeVideoItem
import app.util.nullIfBlank
import app.util.nullIfEmpty
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.CustomizationsRenderHints.Size
import flipboard.service.FlipboardApp

/**
 * The author is always built, even when every field is null; a section link or image that fails
 * conversion becomes null for that field instead of rejecting the author.
 */
fun FeedItem.getAuthor(): Author2 {
    val authorSectionLink: ValidSectionLink? = authorSectionLink?.toValidSectionLink()
    return Author2(authorDisplayName, authorSectionLink, authorImage?.toValidImage(), authorUsername)
}

fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    // The inline image comes first, followed by images of inline items flagged as images; any
    // entry whose toValidImage gives null is dropped, so the list may be empty.
    val images: List<ValidImage> = (
        listOfNotNull(inlineImage) +
            inlineItems?.filter { it.isImage }?.mapNotNull { it.image }.orEmpty()
        ).mapNotNull { it.toValidImage() }

    // Inline videos go through the full toValidItem, so only those converting to a Video survive;
    // this is null when there are no inline items, but an empty list when none qualify.
    val videos = inlineItems
        ?.filter { it.isVideo }
        ?.mapNotNull { it.toValidItem() }
        ?.filterIsInstance<Video<FeedItem>>()

    // A null or blank title rejects the whole core, which makes both post branches return null.
    return PostItemCore(
        title = title.takeUnless { it.isNullOrBlank() } ?: return null,
        excerpt = strippedExcerptText,
        ampUrl = sourceAMPURL,
        images = images,
        videos = videos
    )
}

/**
 * Null when any link of the customizer chain is missing; displaySize below follows the same rule.
 */
val FeedItem.style: String?
    get() = customizer?.customizations?.itemRenderHints?.style

fun FeedItem.getValidCore(isInGroup: Boolean): PostCore<FeedItem>? {
    // Every branch of toValidItemIgnoringAds needs a core, so an item without an id never
    // converts.
    val id: String = id ?: return null
    // Only the first referring item is checked, and only if it is a status; if its conversion
    // fails, the core simply has no status rather than being rejected.
    val statusItem = referredByItems
        ?.getOrNull(0)
        ?.takeIf { it.isStatus }
        ?.toStatusItem(isInGroup = isInGroup)

    // A dateCreated of 0 or below becomes null, while 42 is kept; a missing contentQuality falls
    // back to CONTENT_QUALITY_DEFAULT.
    return PostCore(
        id,
        positionInFeed,
        this,
        statusItem,
        isInGroup,
        service,
        dateCreated.takeIf { it > 0 },
        contentQuality ?: CONTENT_QUALITY_DEFAULT,
        displaySize?.toValidItemSize(),
        sourceDomain,
        moreStoriesSectionLink?.toValidSectionLink(),
        paywall
    )
}

val FeedItem.displaySize: Size?
    get() = customizer?.customizations?.itemRenderHints?.size

/**
 * The when has no else branch, so it compiles only while these three cover every Size value; a new
 * value needs a matching ItemSize here.
 */
private fun Size.toValidItemSize(): ItemSize = when (this) {
    Size.Small -> ItemSize.Small
    Size.Medium -> ItemSize.Medium
    Size.Large -> ItemSize.Large
}

fun FeedItem.toStatusItem(isInGroup: Boolean): StatusItem<FeedItem>? {
    // The core is checked before the text, and blank text rejects the status; sourceUrl may stay
    // null, and section links that fail conversion are dropped.
    val validCore = getValidCore(isInGroup) ?: return null
    val sourceUrl = sourceURL
    val text = text.takeUnless { it.isNullOrBlank() } ?: return null
    val sectionLinks = sectionLinks
        ?.mapNotNull { it.toValidSectionLink() }
        .orEmpty()

    return StatusItem(
        core = validCore,
        sourceUrl = sourceUrl,
        text = text,
        sectionLinks = sectionLinks,
        author = getAuthor(),
        style = style
    )
}

/**
 * Convert the FeedItem into our ValidItem type. Returns null when the feed item data did not pass validation.
 */
fun FeedItem.toValidItem(isInGroup: Boolean = false): FeedItem2<FeedItem>? {
    val item: FeedItem2<FeedItem>? = toValidItemIgnoringAds(isInGroup)
    val nativeAds = flintAd

    // A null result is not a UrlItem, so it passes through as null; other item types ignore
    // flintAd entirely, and missing click tracking URLs become an empty list.
    return if (nativeAds != null && item is UrlItem) {
        NativeAd2(
            item,
            nativeAds,
            clickValue,
            clickTrackingUrls ?: emptyList(),
        )
    } else item
}

private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): FeedItem2<FeedItem>? {
    // Each "?: return null" leaves the whole function, not just the branch, so one missing
    // required field rejects the item. Named arguments are evaluated in written order, so the core
    // is always checked first. An image's title falls back through title, the primary item's plain
    // text, the excerpt and the first URL. Section items default both URLs to the site root, an
    // album needs at least one valid image, and a group needs at least one child that converts.
    return when (type) {
    "status" -> toStatusItem(isInGroup)

    "post" -> {
        // An empty similarItems list counts as none; Post and SimplePost require the same fields
        // and differ only in this choice.
        if (similarItems.isNullOrEmpty()) {
            Post(
                core = getValidCore(isInGroup) ?: return null,
                sourceUrl = sourceURL ?: return null,
                openUrl = webUrl ?: return null,
                author = getAuthor(),
                postItemCore = getPostItemCore() ?: return null
            )
        } else {
            SimplePost(
                core = getValidCore(isInGroup) ?: return null,
                author = getAuthor(),
                postItemCore = getPostItemCore() ?: return null,
                openUrl = webUrl ?: return null,
                sourceUrl = sourceURL ?: return null
            )
        }
    }

    "activity" -> ActivityItem(
        core = getValidCore(isInGroup) ?: return null,
        author = getAuthor(),
        item = refersTo?.toValidItem() ?: return null
    )

    "image" -> ImageItem(
        core = getValidCore(isInGroup) ?: return null,
        sourceUrl = sourceURL ?: return null,
        webUrl = webUrl ?: return null,
        image = availableImage?.toValidImage() ?: return null,
        title = title ?: primaryItem.plainText ?: strippedExcerptText ?: urls?.firstOrNull(),
        author = getAuthor(),
        adMetrics = adMetricValues,
    )

    "video" -> toVideoItem(isInGroup)

    "section" -> SectionItem(
        core = getValidCore(isInGroup) ?: return null,
        sourceUrl = sourceURL ?: "https://flipboard.com",
        openUrl = webUrl ?: "https://flipboard.com",
        title = title ?: return null,
        sectionLink = detailSectionLink?.toValidSectionLink() ?: return null,
        feedType = section?.feedType,
        image = section?.tileImage?.toValidImage(),
        author = getAuthor(),
        isStoryboardSection = isStoryboardSection,
        followers = section?.followers ?: followers,
    )

    "feed" -> SectionItem(
        core = getValidCore(isInGroup) ?: return null,
        sourceUrl = sourceURL ?: "https://flipboard.com",
        openUrl = webUrl ?: "https://flipboard.com",
        title = title ?: return null,
        // The link points at the section looked up (or created) for this feed's remote id.
        sectionLink = remoteid
            ?.let {
                // This runs only after the core and title have passed, so a rejected item never
                // reaches the current user's section lookup; a missing remote id rejects the item.
                FlipboardApp.getInstance().currentUser
                    .getOrAddSection(it, feedType, title, service, imageUrl, false)
            }
            ?.toValidSectionLink() ?: return null,
        feedType = feedType,
        image = image?.toValidImage(),
        author = getAuthor(),
        isStoryboardSection = isStoryboardSection,
        followers = section?.followers ?: followers,
    )

    "selreDex" -> SelreDexItem(
        core = getValidCore(isInGroup) ?: return null,
        sectionId = section?.remoteid ?: return null,
        title = title ?: return null,
        image = section?.tileImage?.toValidImage(),
        imageAttribution = imageAttribution?.nullIfBlank(),
        description = description,
        author = getAuthor()
    )

    "album" -> AlbumItem(
        core = getValidCore(isInGroup) ?: return null,
        author = getAuthor(),
        title = strippedTitle?.nullIfBlank() ?: return null,
        description = this.description?.nullIfBlank(),
        images = items?.filter { it.isImage }
            ?.mapNotNull { it.image?.toValidImage() }
            ?.nullIfEmpty() ?: return null,
        sourceUrl = sourceURL ?: return null,
        webUrl = webUrl ?: return null,
    )

    "group" -> GroupItem(
        core = getValidCore(isInGroup) ?: return null,
        title = customizer?.customizations?.title ?: title,
        items = items
            ?.mapNotNull { it.toValidItem(isInGroup = true) }
            ?.nullIfEmpty() ?: return null,
        sectionLink = detailSectionLink?.toValidSectionLink(),
        numbered = customizer?.customizations?.itemRenderHints?.numbered ?: false,
        description = customizer?.customizations?.text ?: this.description,
        style = style,
        preferredLayoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle,
        groupType = groupType,
    )

    "audio" -> {
        // The audio may sit on this item or on its first inline item.
        val audioItem = takeIf { !audioURL.isNullOrBlank() }
            ?: inlineItems?.firstOrNull()?.takeIf { !it.audioURL.isNullOrBlank() }
            ?: return null
        // The media URL, title and artist come from whichever item carries the audio, while the
        // program, description and artwork always come from this item.
        PlayableItem(
            core = getValidCore(isInGroup) ?: return null,
            author = getAuthor(),
            mediaUrl = audioItem.audioURL ?: return null,
            title = audioItem.strippedTitle?.nullIfBlank(),
            artist = audioItem.artist?.nullIfBlank(),
            program = postedBy?.nullIfBlank(),
            description = description?.nullIfBlank(),
            artworkUrl = albumArtImage?.toValidImage(),
        )
    }

    else -> UnknownItem(
        core = getValidCore(isInGroup) ?: return null,
        sourceUrl = sourceURL ?: return null,
        openUrl = webUrl ?: return null,
    ).also {
        // The exception is only logged, not thrown, so the UnknownItem is still returned; an
        // unknown type lacking a core or either URL returns null without logging.
        CrashlyticsLogger.logException(
            IllegalArgumentException("Trying to convert unknown item type: $type")
        )
    }
}
}

/**
 * YouTube is chosen only when sourceDomain equals "youtube.com" exactly, and its video id is the
 * sourceURL unchanged. The author comes from the primary item only when the service is "youtube".
 * Other videos need sourceUrl, webUrl and videoUrl, keep the title optional, and turn a duration
 * of 0 or below into null.
 */
fun FeedItem.toVideoItem(isInGroup: Boolean): Video<FeedItem>? {
    return when (sourceDomain) {
    "youtube.com" -> YoutubeVideoItem(
        core = getValidCore(isInGroup) ?: return null,
        title = title ?: return null,
        excerpt = description,
        coverImage = posterImage?.toValidImage(),
        author = primaryItem.takeIf { service == "youtube" }?.getAuthor() ?: getAuthor(),
        videoId = sourceURL ?: return null,
    )

    else -> VideoItem(
        core = getValidCore(isInGroup) ?: return null,
        sourceUrl = sourceURL ?: return null,
        webUrl = webUrl ?: return null,
        title = title,
        excerpt = description,
        coverImage = posterImage?.toValidImage(),
        author = getAuthor(),
        duration = duration.takeIf { it > 0 },
        mimeType = mimeType,
        videoUrl = videoUrl ?: return null
    )
}
}

/**
 * Stored in the core by getValidCore whenever the item has no contentQuality.
 */
const val CONTENT_QUALITY_DEFAULT = "default"
