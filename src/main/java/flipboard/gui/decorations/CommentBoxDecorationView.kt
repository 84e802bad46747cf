/*
 * Draws an open outline for a comment box: two thick top strokes with a gap between them, a thin
 * vertical stroke down from the left end of the gap, and a thin diagonal from its foot back up to
 * the right end of the gap. All geometry is computed in onDraw from the current size and padding,
 * reusing one Paint and one Path; setting inverted swaps the stroke color and requests a redraw.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.util2.AndroidUtils
import flipboard.core.R

/**
 * A "decoration" to be used with a comment box. It creates an open square box with an angled side.
 */
class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val outerStrokeWidth = 5f
    private val innerStrokeWidth = 2f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        strokeJoin = Paint.Join.MITER
        style = Paint.Style.STROKE
    }
    private val path = Path()

    var inverted = false
        set(isInverted) {
            field = isInverted
            paint.color = if (isInverted) {
                AndroidUtils.getColorById(context, R.color.white)
            } else {
                AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
            }
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        val paddingTop = paddingTop.toFloat()
        // The locals paddingBottom and paddingRight hold the inner bottom and right edge
        // coordinates, not padding amounts.
        val paddingBottom = height - paddingBottom.toFloat()
        val paddingLeft = paddingLeft.toFloat()
        val paddingRight = width - paddingRight.toFloat()

        // The gap starts at an eighth of the full width, ignoring left padding, and is as wide as
        // the view is tall; e.g. width 200, height 40 and no padding give left 25 and right 65,
        // top strokes from 0 to 25 and 65 to 200, a vertical at x 25, and a diagonal from (25,40)
        // to (65,0).
        val xOffset = .125 * width
        val top = paddingTop
        val left = xOffset.toFloat()
        val right = left + height
        val bottom = paddingBottom

        // draw the top strokes on either side of the angled part
        paint.strokeWidth = outerStrokeWidth
        canvas.drawLine(paddingLeft, top, left.toFloat(), top, paint)
        canvas.drawLine(right.toFloat(), top, paddingRight, top, paint)

        paint.strokeWidth = innerStrokeWidth
        // The path object is reused across draws, so it is reset to drop the previous frame's
        // segments.
        path.reset()
        // draw left side stroke with the little triangle bit
        path.moveTo(left.toFloat(), top)
        path.lineTo(left.toFloat(), bottom.toFloat())
        path.moveTo(left.toFloat(), bottom.toFloat())
        path.lineTo(right.toFloat(), paddingTop)

        canvas.drawPath(path, paint)
    }
}
