package app.customfeed

import app.feed.ServiceType

/**
 * The sources of one [ServiceType], grouped by type.
 */
class FeedSourceGroups(
    val serviceId: ServiceType,
    val topicSources: List<FeedSource> = emptyList(),
    val magazineSources: List<FeedSource> = emptyList(),
    val profileSources: List<FeedSource> = emptyList(),
    val rssFeedSources: List<FeedSource> = emptyList()
)
