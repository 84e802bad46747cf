package eb

import app.feed.ServiceType
import com.flipboard.data.models.ValidImage

/** Kinds of feed a section link points at, by the names the server sends. */
enum class FeedType {
    topic,
    magazine,
    profile,
    board,
    rss,
    feed,
    source,
    section,
}

/**
 * A checked link to a section as the content API describes it (boards, their sources, RSS feeds):
 * its remote id, kind of feed, service, title, description and image.
 */
open class SectionLinkModel(
    val remoteId: String,
    val feedType: FeedType?,
    val service: ServiceType,
    val title: String,
    val description: String?,
    val image: ValidImage?,
)
