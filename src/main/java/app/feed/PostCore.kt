package app.feed

import app.feed.FeedItem2.ItemSize
import com.flipboard.data.models.ValidSectionLink

/**
 * What every valid feed item has: its id and place in the feed, the source item it was made
 * from ([value]), its status attribution, service, time, quality, display size and links.
 */
class PostCore<T>(
    val id: String,
    val positionInFeed: Int?,
    val value: T,
    val status: StatusItem<T>?,
    val isInGroup: Boolean,
    val service: String?,
    val timestamp: Long?,
    val contentQuality: String,
    val size: ItemSize?,
    val sourceDomain: String?,
    val moreStoriesSectionLink: ValidSectionLink?,
    val paywall: Boolean,
    val label: String? = null,
    val isEnabled: Boolean = true,
    val subtitle: String? = id,
    val primarySectionLink: ValidSectionLink? = moreStoriesSectionLink,
    val count: Int? = null,
    val imageUrl: String? = null,
    val slug: String? = sourceDomain,
)
