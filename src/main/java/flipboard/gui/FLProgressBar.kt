/*
 * Draws a horizontal bar in two colours: the part up to the progress fraction of the width uses
 * the complete colour, and the rest uses the incomplete colour. Progress is on a 0 to 100 scale,
 * and each change redraws the bar. Colours come from XML attributes, defaulting to opaque black
 * and light gray.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util.inverseLerp

class FLProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint()
    private var completeColor: Int = 0xff000000.toInt()
    private var incompleteColor: Int = 0xffcccccc.toInt()
    var progress = 0F
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // Without attributes, the default colours stay.
        if (attrs != null) {
            val attrSet = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.FLProgressBar,
                    0,
                    0)
            completeColor = attrSet.getColor(
                    R.styleable.FLProgressBar_completeColor,
                    completeColor)
            incompleteColor = attrSet.getColor(
                    R.styleable.FLProgressBar_incompleteColor,
                    incompleteColor)
            attrSet.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Example: progress 25 gives 0.25, so a 200 px bar shows 50 px in the complete colour.
        val p = progress.inverseLerp(0F, 100F)
        val pw = width * p
        paint.color = completeColor
        canvas.drawRect(0F, 0F, pw, h, paint)
        paint.color = incompleteColor
        canvas.drawRect(pw, 0F, w, h, paint)
    }

    companion object
}
