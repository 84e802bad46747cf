package flipboard.gui.section

import flipboard.app.flipping.FlipProgressEvents.FlipEvent
import flipboard.app.flipping.FlipProgressEvents.FlipEventType
import ro.h_2

internal object FlipStartedFilter : h_2<FlipEvent> {
    fun isFlipStarted(event: FlipEvent) = event.type == FlipEventType.FLIP_STARTED

    override fun test(t: FlipEvent) = isFlipStarted(t)
}
