/*
 * Counts started activities and emits Started when the count goes from zero to one and Stopped
 * when it returns to zero. Subscribers to getEvents therefore see the app start and stop as a
 * whole, not each activity. Calls to acquire and release should come in pairs. releaseDelayed
 * decrements only after 300 ms, so an acquire in that window keeps the count above zero and no
 * Stopped/Started pair is emitted.
 */
package app.util

import android.app.Activity
import rx.ConflatedState
object ActivityTracker {

    sealed class ActivityEvent(val activity: Activity?) {
        class Started(activity: Activity?) : ActivityEvent(activity)
        class Stopped(activity: Activity?) : ActivityEvent(activity)
    }

    private var count = 0

    @get:JvmName("eventState")
    val events = ConflatedState<ActivityEvent>()

    private fun onDelayedRelease() {
        // A Stopped event from the delayed path carries a null activity.
        if (--count == 0) notifyStopped(null)
    }

    private fun notifyStopped(activity: Activity?) {
        events.emit(ActivityEvent.Stopped(activity))
    }

    private fun notifyStarted(activity: Activity?) {
        events.emit(ActivityEvent.Started(activity))
    }

    fun acquire(activity: Activity): Boolean {
        var acquired = false
        if (count == 0) {
            acquired = true
            notifyStarted(activity)
        }
        count++
        return acquired
    }

    @Synchronized
    fun release(activity: Activity): Boolean {
        return if (--count == 0) {
            notifyStopped(activity)
            true
        } else false
    }

    fun releaseDelayed() {
        runDelayed(300) { onDelayedRelease() }
    }

    fun acquireWithoutActivity() {
        if (count == 0) notifyStarted(null)
        count++
    }

    fun getEvents() = events.asObservable()

    /** This object, for callers that write `ActivityTracker.instance` / `getInstance()`. */
    @get:JvmName("instanceValue")
    val instance: ActivityTracker get() = this

    @JvmStatic
    fun getInstance(): ActivityTracker = this

    @get:JvmName("isActiveValue")
    val isActive: Boolean get() = count != 0

    fun isActive() = count != 0

    private val mainHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    private fun runDelayed(delayMs: Long, block: () -> Unit) {
        mainHandler.postDelayed({ block() }, delayMs)
    }
}
