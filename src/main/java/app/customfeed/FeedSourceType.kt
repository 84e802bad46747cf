package app.customfeed

/**
 * The source type.
 */
enum class FeedSourceType {
    Unknown,
    Topic,
    Domain,
    Magazine,
    Profile,
    RssFeed,
    Source;

    companion object {
        /**
         * Returns a [FeedSourceType] calculated from the provided parameters.
         * @param type to resolve into a [FeedSourceType].
         * @param id to make a assumption about the [FeedSourceType].
         */
        fun fromTypeAndId(type: String?, id: String?): FeedSourceType {
            return when (type) {
                "topic" -> if (FeedSource.isTopicId(id)) Domain else Topic
                "magazine" -> Magazine
                "profile" -> Profile
                "feed" -> if (FeedSource.isRssFeedId(id)) RssFeed else Unknown
                "rss" -> RssFeed
                "source" -> Source
                else -> Unknown
            }
        }
    }
}
