package viewutil

import android.view.View
import android.view.ViewGroup
import activation.Activatable
import app.ads2.ActionTracker
import flipboard.activities.FlipboardActivity

/**
 * Helpers that act on a view and the views inside it.
 */
object ViewUtils {
    /**
     * Switches [view] on or off: an [Activatable] view is told itself (it passes the state on to
     * what it holds), any other view group passes it to each of its children.
     */
    @JvmStatic
    fun setActive(view: View?, active: Boolean) {
        when (view) {
            null -> Unit
            is Activatable -> view.setActive(active)
            is ViewGroup -> for (i in 0 until view.childCount) {
                setActive(view.getChildAt(i), active)
            }
        }
    }

    /** A view scrolled into ([visible]) or out of sight: switches it on or off. */
    @JvmStatic
    fun notifyVisibilityChanged(view: View?, visible: Boolean) {
        setActive(view, visible)
    }

    @JvmStatic
    fun setKeepScreenOn(view: View?, keepScreenOn: Boolean) {
        view?.keepScreenOn = keepScreenOn
    }

    /** Draws [view] through a hardware layer while [enabled] (for animations), else normally. */
    @JvmStatic
    fun setHardwareLayer(view: View?, enabled: Boolean) {
        view?.setLayerType(if (enabled) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE, null)
    }

    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = ActionTracker.findActivity(view)
}
