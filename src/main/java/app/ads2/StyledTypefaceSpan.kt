/*
 * A span that swaps in a typeface and fakes any bold or italic style the old paint had but the new
 * typeface lacks.
 */
package app.ads2

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class StyledTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    private fun applyTypeface(paint: TextPaint, newTypeface: Typeface) {
        val oldTypeface = paint.typeface
        val oldStyle = oldTypeface?.style ?: 0
        // Keeps the styles of the old paint minus those of the new typeface, e.g. old BOLD_ITALIC
        // with new ITALIC leaves BOLD, so bold is faked.
        val fake: Int = oldStyle and newTypeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = newTypeface
    }

    override fun updateDrawState(textPaint: TextPaint) {
        applyTypeface(textPaint, typeface)
    }

    /**
     * Applying the same change when measuring keeps the measured width in step with the drawn
     * text.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        applyTypeface(textPaint, typeface)
    }
}
