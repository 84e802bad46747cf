/*
 * Extension helpers that set each source's selected flag in place and return the same objects.
 * filterByType matches remote ids against selections of one filter type, while selectMatching uses
 * equality.
 */
package app.customfeed

internal fun List<FeedSource>.filterByType(currentFilterType: FilterType, selectedFeedSources: List<FilteredFeedSource>):
    List<FeedSource> {
    val relevantSources = selectedFeedSources.filter { it.filterType == currentFilterType }
        return map { source -> source.apply { selected = relevantSources.any { source.matchesRemoteId(it.remoteId) } } }
    }

internal fun List<FeedSource>.selectMatching(selectedFeedSources: List<FeedSource>): List<FeedSource> =
    map { source -> source.apply { selected = selectedFeedSources.any { source == it } } }
