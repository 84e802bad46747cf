package flipboard.app.flipping

import flipboard.flip.FlipView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The bus of page flips: every [FlipView] reports here when a flip starts (a drag or an animated
 * turn leaves the rest state) and when it ends, so views can pause work (animations, panning,
 * ad placing) while pages turn.
 */
object FlipProgressEvents {

    enum class FlipEventType {
        FLIP_STARTED,
        FLIP_FINISHED
    }

    open class FlipEvent(val type: FlipEventType, val flipView: FlipView?) {
        val isStart: Boolean
            get() = type == FlipEventType.FLIP_STARTED
    }

    class FlipStarted(flipView: FlipView?) : FlipEvent(FlipEventType.FLIP_STARTED, flipView)

    class FlipFinished(flipView: FlipView?) : FlipEvent(FlipEventType.FLIP_FINISHED, flipView)

    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    /** The flip events of all flip views. */
    @JvmStatic
    fun events(): Observable<FlipEvent> = subject.hide()

    @JvmStatic
    fun getInstance(): Observable<FlipEvent> = events()

    @JvmStatic
    fun post(event: FlipEvent) {
        subject.onNext(event)
    }

    /** Turns a state change of [flipView] into a start or finish event. */
    @JvmStatic
    fun onFlipStateChanged(flipView: FlipView, oldState: FlipView.FlipState, newState: FlipView.FlipState) {
        if (oldState == FlipView.FlipState.IDLE && newState != FlipView.FlipState.IDLE) {
            post(FlipStarted(flipView))
        } else if (oldState != FlipView.FlipState.IDLE && newState == FlipView.FlipState.IDLE) {
            post(FlipFinished(flipView))
        }
    }
}
