/*
 * Text sizing against the device's screen: shrinks a text view's font until a text fits a width.
 */
package helpers

import android.text.TextPaint
import android.util.TypedValue
import android.widget.TextView
import kotlin.math.max

object DeviceInfo2 {
    /**
     * Lowers the text size of [textView] one scaled pixel ([scaledDensity]) at a time, not below
     * [minTextSize] pixels, until [text] measures no wider than [maxWidth] pixels.
     */
    fun fitTextToWidth(textView: TextView, text: String, maxWidth: Int, minTextSize: Int, scaledDensity: Float) {
        val paint = TextPaint(textView.paint)
        var size = textView.textSize
        paint.textSize = size
        val step = if (scaledDensity > 0f) scaledDensity else 1f
        while (size > minTextSize && paint.measureText(text) > maxWidth) {
            size = max(minTextSize.toFloat(), size - step)
            paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
