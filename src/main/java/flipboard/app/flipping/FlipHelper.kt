package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable

/**
 * Access to the page flip events for code that reacts to flips.
 */
object FlipHelper {
    @JvmStatic
    fun flipEvents(): Observable<FlipProgressEvents.FlipEvent> = FlipProgressEvents.events()
}
