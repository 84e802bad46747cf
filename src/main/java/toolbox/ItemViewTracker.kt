package toolbox

import android.app.Activity
import android.os.SystemClock
import android.view.View
import app.ads2.getActivity
import flipboard.util.FlipLog
import java.util.WeakHashMap

private val trackers = WeakHashMap<Activity, ItemViewTracker>()

/** The [ItemViewTracker] of the screen [view] shows in. */
fun getActionTracker(view: View): ItemViewTracker =
    trackers.getOrPut(view.getActivity()) { ItemViewTracker(view.getActivity().javaClass.simpleName) }

/**
 * Tracks, for one screen, how long its tracked item views (round-ups, module carousels,
 * recommendation cards) are on screen: each view starts it when it becomes the active page and
 * stops it when it leaves.
 */
class ItemViewTracker internal constructor(private val screenName: String) {
    private var activeViews = 0
    private var startedAt = 0L

    /** Whether the last start asked to keep tracking across repeated page activations. */
    var isRepeating = false
        private set

    /** Whether the last start asked to check the feed's modules (carousels) too. */
    var checksModules = false
        private set

    /** Total time, in ms, during which at least one tracked view was active. */
    var activeMillis = 0L
        private set

    fun start(startRepeating: Boolean, checkModules: Boolean) {
        isRepeating = startRepeating
        checksModules = checkModules
        if (activeViews++ == 0) {
            startedAt = SystemClock.elapsedRealtime()
        }
    }

    fun stop() {
        if (activeViews == 0) return
        if (--activeViews == 0) {
            val duration = SystemClock.elapsedRealtime() - startedAt
            activeMillis += duration
            log.d { "$screenName: tracked item views shown for $duration ms (total $activeMillis ms)" }
        }
    }

    fun activate(startRepeating: Boolean, checkModules: Boolean) = start(startRepeating, checkModules)

    fun deactivate() = stop()

    companion object {
        private val log = FlipLog.getOrCreate("item_view_tracker")
    }
}
