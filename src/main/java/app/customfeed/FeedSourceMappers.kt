package app.customfeed

import app.ads2.collapseWhitespace
import com.flipboard.networking.flap.data.SearchItemResult
import eb.FeedSection2
import eb.RssBoard
import flipboard.service.Section
import vs.u0

fun SearchItemResult.toFeedSource(): FeedSource {
    val displayInfo: String? = when (feedType) {
        "profile" -> description
        "magazine" -> metricsDisplay
        "rss" -> description
        "feed" -> description
        else -> null
    }
    return FeedSource(
        remoteId ?: "Bad RemoteID",
        title?.let { collapseWhitespace(it) } ?: "Bad Title",
        imageURL,
        FeedSourceType.fromTypeAndId(feedType, remoteId),
        author,
        displayInfo
    )
}

fun FeedSection2.boardTopicToFeedSource(selected: Boolean = true,): FeedSource {
    val type = FeedSourceType.fromTypeAndId(type?.name, remoteId)
    val title = if (type == FeedSourceType.Domain) title.u0("S:") else title
    val image = image?.k()
    return FeedSource(remoteId, collapseWhitespace(title), image, type, selected = selected)
}

/**
 * Creates an [FeedSourceType.RssFeed] source from this board.
 */
fun RssBoard.rssBoardToFeedSource(): FeedSource {
    return FeedSource(remoteId, title, image?.k(), FeedSourceType.RssFeed)
}

fun Section.sectionToFeedSource(): FeedSource? {
    val remoteId = remoteId
    val title = title?.let { collapseWhitespace(it) } ?: return null
    val image = tocItem?.availableImage?.largestAvailableUrl ?: topicImage2?.largestAvailableUrl ?: imageUrl
    val feedSourceType = FeedSourceType.fromTypeAndId(sectionType, remoteId)
    if (feedSourceType == FeedSourceType.Unknown) return null
    return FeedSource(remoteId, title, image, feedSourceType)
}
