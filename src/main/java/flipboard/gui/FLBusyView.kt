/*
 * The app's busy indicator: an indeterminate spinning progress bar. The three-argument
 * constructor takes a ProgressBar style resource (for example a large spinner).
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

open class FLBusyView : ProgressBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, styleRes: Int) : super(context, attrs, 0, styleRes)

    init {
        isIndeterminate = true
    }

    /** Shows how far a download is, [percent] from 0 to 1, instead of spinning. */
    fun setProgressPercent(percent: Float) {
        isIndeterminate = false
        max = 100
        progress = (percent.coerceIn(0f, 1f) * 100).toInt()
        visibility = VISIBLE
    }
}
