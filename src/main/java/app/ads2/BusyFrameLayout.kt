package app.ads2

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.util.ColorUtils
import flipboard.core.R
import flipboard.gui.FLBusyView

/**
 * A frame layout that contains a centered busy indicator tinted in the brand color.
 */
class BusyFrameLayout (context: Context) : FrameLayout(context) {

    init {
        val busyView = FLBusyView(context)
        val size = busyView.resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
        busyView.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        busyView.indeterminateDrawable.colorFilter = ColorUtils.getTintFilterForResource(busyView.context, R.color.brand_red)
        addView(busyView)
    }
}
