package flipboard.gui.section.item

import flipboard.app.flipping.FlipProgressEvents.FlipEvent
import flipboard.app.flipping.FlipProgressEvents.FlipEventType
import io.reactivex.rxjava3.functions.Predicate
// Matches flip events that mark the start of a flip
internal object FlipStartedPredicate : Predicate<Any> {
    override fun test(event: Any): Boolean {
        return isFlipStarted(event as FlipEvent)
    }

    fun isFlipStarted(event: FlipEvent): Boolean = event.type == FlipEventType.FLIP_STARTED
}
