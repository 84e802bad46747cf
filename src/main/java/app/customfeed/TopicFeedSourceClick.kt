/*
 * Adapts a topic source click into a call to onToggle, adding the filter type that is read from
 * filterState on each click rather than at construction.
 */
package app.customfeed

internal class TopicFeedSourceClick(
    private val onToggle: (FilterType, FeedSource, Boolean) -> Unit,
    private val filterState: FilterState,
) : (FeedSource, Boolean) -> Unit {

    override fun invoke(feedSource: FeedSource, selected: Boolean) {
        onTopicFeedClick(feedSource, selected)
    }

    private fun onTopicFeedClick(feedSource: FeedSource, selected: Boolean) {
        onToggle(filterState.filterType, feedSource, selected)
    }
}
