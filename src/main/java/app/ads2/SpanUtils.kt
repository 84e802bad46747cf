package app.ads2

import android.text.TextPaint
import android.text.style.ClickableSpan
import androidx.annotation.ColorInt

/**
 * Spans of the app's texts.
 */
object SpanUtils {
    /** A tappable part of a text (an author, a section) drawn in [color] and not underlined. */
    abstract class LinkSpan(@ColorInt protected val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}
