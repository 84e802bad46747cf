package views

import android.view.View
import android.view.ViewGroup
import activation.Activatable

/**
 * Switches on or off the [Activatable] views of this view's tree: the view itself when it is one,
 * else its outermost Activatable descendants.
 */
fun View.setViewActive(active: Boolean) {
    if (this is Activatable) {
        setActive(active)
        return
    }
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            getChildAt(i).setViewActive(active)
        }
    }
}
