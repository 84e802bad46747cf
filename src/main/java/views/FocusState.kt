package views

import android.view.View
import android.view.ViewGroup
import activation.Activatable

/**
 * Marks a page's view tree as the one the user looks at ([focused]) or not: the outermost
 * [Activatable] views in it are switched on or off (they pass it on to their own content).
 */
fun View.setFocusState(focused: Boolean) {
    if (this is Activatable) {
        setActive(focused)
    } else if (this is ViewGroup) {
        for (i in 0 until childCount) {
            getChildAt(i).setFocusState(focused)
        }
    }
}
