/*
 * Stateless RxJava predicate that passes only flip events of type FLIP_STARTED, so a filtered
 * stream emits once per flip start.
 */
package flipboard.gui.section

import flipboard.app.flipping.FlipProgressEvents.FlipEvent
import flipboard.app.flipping.FlipProgressEvents.FlipEventType
import io.reactivex.rxjava3.functions.Predicate

internal object FlipStartedFilter : Predicate<FlipEvent> {
    fun isFlipStarted(event: FlipEvent) = event.type == FlipEventType.FLIP_STARTED

    override fun test(t: FlipEvent) = isFlipStarted(t)
}
