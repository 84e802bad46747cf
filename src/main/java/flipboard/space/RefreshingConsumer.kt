/*
 * Drives the pull-to-refresh spinner from feed update events.
 */
package flipboard.space

import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
internal class RefreshingConsumer(private val swipeRefreshLayout: ToggleSwipeRefreshLayout) :
    Consumer<Section.FeedUpdate> {

    override fun accept(sectionItemEvent: Section.FeedUpdate) {
        // Idle turns the spinner on, Empty and Failed turn it off, and any other update leaves its
        // state unchanged.
        if (sectionItemEvent is Section.FeedUpdate.Idle) {
            swipeRefreshLayout.setRefreshing(true)
        } else if (sectionItemEvent is Section.FeedUpdate.Empty || sectionItemEvent is Section.FeedUpdate.Failed) {
            swipeRefreshLayout.setRefreshing(false)
        }
    }
}
