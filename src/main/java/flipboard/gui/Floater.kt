/*
 * A sliding view that reports a collapse distance and accepts a dismiss listener.
 */
package flipboard.gui

import android.view.View

interface Floater<T : View> {

    val view: T

    /** Returns the collapse distance of this floater. */
    val collapseDistance: Int

    fun onSlide(offset: Float)

    fun setOnFloaterDismissListener(listener: IntSelectionListener?)
}
