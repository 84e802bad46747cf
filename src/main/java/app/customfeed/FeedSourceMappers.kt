/*
 * Converts search results, board topic sections, RSS boards and sections into FeedSource values;
 * all but the RSS path get their type from FeedSourceType.fromTypeAndId. The section path returns
 * null when the title is missing or the type is Unknown, while the others always return a source.
 */
package app.customfeed

import app.ads2.collapseWhitespace
import com.flipboard.networking.flap.data.SearchItemResult
import eb.FeedSection2
import eb.RssFeed
import flipboard.service.Section

fun SearchItemResult.toFeedSource(): FeedSource {
    // Only these four feed types get a secondary line: magazines show their metrics text, the rest
    // their description.
    val displayInfo: String? = when (feedType) {
        "profile" -> description
        "magazine" -> metricsDisplay
        "rss" -> description
        "feed" -> description
        else -> null
    }
    // A missing id or title falls back to a fixed placeholder string instead of failing.
    return FeedSource(
        remoteid ?: "Bad RemoteID",
        title?.collapseWhitespace() ?: "Bad Title",
        imageURL,
        FeedSourceType.fromTypeAndId(feedType, remoteid),
        author,
        displayInfo
    )
}

fun FeedSection2.boardTopicToFeedSource(selected: Boolean = true,): FeedSource {
    val type = FeedSourceType.fromTypeAndId(feedType?.name, remoteId)
    // Domain topics lose a leading S: prefix, so a title "S:news" becomes "news".
    val title = if (type == FeedSourceType.Domain) title.removePrefix("S:") else title
    val image = image?.firstCandidateUrl
    return FeedSource(remoteId, title.collapseWhitespace(), image, type, selected = selected)
}

/**
 * Creates an [FeedSourceType.RssFeed] source from this board.
 */
fun RssFeed.rssBoardToFeedSource(): FeedSource {
    return FeedSource(remoteId, title, image?.firstCandidateUrl, FeedSourceType.RssFeed)
}

fun Section.sectionToFeedSource(): FeedSource? {
    val remoteId = remoteId
    val title = title?.collapseWhitespace() ?: return null
    // The table-of-contents image is preferred, then the topic image, then the plain image URL.
    val image = tocItem?.availableImage?.getLargestAvailableUrl() ?: topicImage?.getLargestAvailableUrl() ?: imageUrl
    val feedSourceType = FeedSourceType.fromTypeAndId(sectionType(), remoteId)
    if (feedSourceType == FeedSourceType.Unknown) return null
    return FeedSource(remoteId, title, image, feedSourceType)
}
