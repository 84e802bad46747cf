/*
 * Adapts a source click into a call to onToggle, adding the filter type that is read from
 * filterState on each click rather than when the adapter is built.
 */
package app.customfeed

internal class ProfileFeedSourceClick(
    private val onToggle: (FilterType, FeedSource, Boolean) -> Unit,
    private val filterState: FilterState,
) : (FeedSource, Boolean) -> Unit {

    override fun invoke(feedSource: FeedSource, selected: Boolean) {
        onProfileFeedClick(feedSource, selected)
    }

    private fun onProfileFeedClick(feedSource: FeedSource, selected: Boolean) {
        onToggle(filterState.filterType, feedSource, selected)
    }
}
