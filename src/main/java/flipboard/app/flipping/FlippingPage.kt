package flipboard.app.flipping

import android.graphics.Canvas
import android.view.View

/**
 * A page shown in a flipping container. The pager tells it when it becomes the visible page
 * ([startListening]) and when it leaves the screen ([onPageExit]).
 */
interface FlippingPage {
    fun getView(): View

    /** the sub-page shown, for pages that hold several */
    fun getCurrentPage(): Int

    fun startListening()

    fun onPageExit(viewDuration: Long)

    /** Draws the page into [canvas] while it is turned. */
    fun drawForFlip(canvas: Canvas, pageTop: Int)
}
