package flipboard.space

import flipboard.gui.ToggleSwipeRefreshLayout
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
internal class RefreshingConsumer(private val swipeRefreshLayout: ToggleSwipeRefreshLayout) :
    Consumer<Section.SectionItemEvent> {

    override fun accept(sectionItemEvent: Section.SectionItemEvent) {
        if (sectionItemEvent is Section.SectionItemEvent.Idle) {
            swipeRefreshLayout.setRefreshing(true)
        } else if (sectionItemEvent is Section.SectionItemEvent.Empty || sectionItemEvent is Section.SectionItemEvent.Failed) {
            swipeRefreshLayout.setRefreshing(false)
        }
    }
}
