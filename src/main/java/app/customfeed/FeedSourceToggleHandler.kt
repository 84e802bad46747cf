/*
 * Adapts a source-and-flag callback so only the feed source reaches the toggle handler.
 */
package app.customfeed

internal class FeedSourceToggleHandler(
    private val onFeedSourceToggled: (FeedSource) -> Unit
) : (FeedSource, Boolean) -> Unit {

    override fun invoke(feedSource: FeedSource, selected: Boolean) {
        onFeedSourceToggled(feedSource)
    }
}
