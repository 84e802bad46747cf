/*
 * Adapts a source-and-flag callback so only the feed source reaches the selection handler.
 */
package app.customfeed

internal class FeedSourceSelectHandler(
    private val onFeedSourceSelected: (FeedSource) -> Unit
) : (FeedSource, Boolean) -> Unit {

    override fun invoke(feedSource: FeedSource, selected: Boolean) {
        onFeedSourceSelected(feedSource)
    }
}
