package app.customfeed

/**
 * @property remoteId - the remote id for this feed source
 * @property title - the title of this feed source
 * @property imageUrl - the url to an image that represents this feed source
 * @property sourceType - the type of this feed source
 * @property author - the card author, if any
 * @property metricsDisplay - metrics display, if any
 */
open class FeedSource(
    val remoteId: String,
    val title: String,
    val imageUrl: String?,
    val sourceType: FeedSourceType,
    val author: String? = null,
    val metricsDisplay: String? = null,
    var selected: Boolean = false
) {
    /**
     * Adds the "auth/" prefix to the remote id if it is missing.
     * @param originalRemoteId - the source's original remote id that may or may not contain the prefix
     */
    private fun withAuthPrefix(originalRemoteId: String): String {
        return if (!originalRemoteId.startsWith("auth/")) "auth/$originalRemoteId" else originalRemoteId
    }

    fun matchesRemoteId(remoteIdComparison: String): Boolean {
        return withAuthPrefix(remoteId) == withAuthPrefix(remoteIdComparison)
    }

    override fun equals(other: Any?): Boolean {
        return other is FeedSource && matchesRemoteId(other.remoteId)
    }

    override fun hashCode() = withAuthPrefix(remoteId).hashCode()

    companion object {
        fun createTopicId(sourceDomain: String): String {
            return "flipboard/topic%2Fs:$sourceDomain"
        }

        fun isTopicId(id: String?): Boolean {
            return id != null && id.startsWith("flipboard/topic%2Fs:")
        }

        fun isRssFeedId(id: String?): Boolean {
            return id != null && id.startsWith("flan/rss")
        }
    }
}
