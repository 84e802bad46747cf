/*
 * A FeedSource that also carries a FilterType. The secondary constructor copies every field of an
 * existing FeedSource, so a source can be tagged without building it again.
 */
package app.customfeed

class FilteredFeedSource(
    remoteId: String,
    title: String,
    imageUrl: String? = null,
    sourceType: FeedSourceType,
    val filterType: FilterType,
    author: String? = null,
    metricsDisplay: String? = null,
    selected: kotlin.Boolean = false
) : FeedSource(remoteId, title, imageUrl, sourceType, author, metricsDisplay, selected) {
    constructor(
        filterType: FilterType,
        feedSource: FeedSource
    ) : this(
        remoteId = feedSource.remoteId,
        title = feedSource.title,
        imageUrl = feedSource.imageUrl,
        sourceType = feedSource.sourceType,
        filterType = filterType,
        author = feedSource.author,
        metricsDisplay = feedSource.metricsDisplay,
        selected = feedSource.selected,
    )

    /**
     * Equal only to another FilteredFeedSource whose remote id matches and whose filter type is
     * the same. The same source tagged Inclusive and Exclusive therefore stays two separate
     * entries.
     */
    override fun equals(other: Any?): kotlin.Boolean {
        return other is FilteredFeedSource &&
            matchesRemoteId(other.remoteId) &&
            filterType == other.filterType
    }

    /**
     * Adds the filter type's hash to the base FeedSource hash.
     */
    override fun hashCode(): Int {
        return super.hashCode() + filterType.hashCode()
    }
}
