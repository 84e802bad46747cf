/*
 * A carousel page exposes its view plus select and close callbacks.
 */
package flipboard.gui

import android.view.View

interface CarouselPage {
    val view: View
    fun onSelect(sourceURL: String, type: String)
    fun onClose()
}
