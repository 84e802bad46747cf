/*
 * Returns the activity behind a view by unwrapping its context and casting it.
 */
package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity
import app.util.AgentInfoHolder

fun View.getActivity() : FlipboardActivity = AgentInfoHolder.unwrapContext(context) as FlipboardActivity

/** The activity this view shows in, as a property. */
val View.activity: FlipboardActivity
    @JvmName("getActivityProperty") get() = getActivity()

/** The static door callers write as `ActionTracker.getActivity(view)` and its aliases. */
object ActionTracker {
    @JvmStatic fun getActivity(view: View): FlipboardActivity = AgentInfoHolder.unwrapContext(view.context) as FlipboardActivity
    @JvmStatic fun findActivity(view: View) = getActivity(view)
    @JvmStatic fun from(view: View) = getActivity(view)
    @JvmStatic fun activityOf(view: View) = getActivity(view)
    @JvmStatic fun forView(view: View) = getActivity(view)
    @JvmStatic fun activityFor(view: View) = getActivity(view)
    @JvmStatic fun contextOf(view: View) = getActivity(view)
}

// The same lookup under the other names callers import it by.
fun View.findActivity() = getActivity()
fun View.activityOf() = getActivity()
@JvmName("getActivityOf") fun getActivity(view: View) = view.getActivity()
@JvmName("findActivityOf") fun findActivity(view: View) = view.getActivity()
@JvmName("activityOfView") fun activityOf(view: View) = view.getActivity()
fun contextOf(view: View) = view.getActivity()
fun View.getFlipboardActivity() = getActivity()
