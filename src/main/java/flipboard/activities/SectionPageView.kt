/*
 * Draws a preview of a SectionPageTemplate: a gray background with each template area as a
 * numbered rectangle. Area coordinates are fractions of the view size, so the preview scales with
 * whatever size onMeasure sets. onMeasure derives the height from the width and the screen's
 * aspect ratio, so the preview keeps the shape of the screen in the chosen orientation.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardApp
import app.util.AgentInfoHolder

@SuppressLint("ViewConstructor")
internal class SectionPageView(context: Context, private val template: SectionPageTemplate, private val portrait: Boolean, private val isAvailable: Boolean) : View(context) {

    private var paint: Paint = Paint().apply {
        // Text size is 32 dp converted to pixels.
        textSize = 32 * resources.displayMetrics.density
        typeface = FlipboardApp.Companion.getInstance().getBoldTypeface();
        AgentInfoHolder.applyPaint(this)
    }

    /**
     * Cycles red, green, blue by position, with brightness in 128..255 rising every three
     * positions. For example, position 4 gives 4/3=1, 1*60=60, 60%128=60, 60+128=188, and 4%3=1,
     * so green 188. Position 9 gives 180%128=52, so red 180.
     */
    fun colorForPosition(position: Int): Int {
        val value = (position / 3 * 60) % 128 + 128
        return when (position % 3) {
            0 -> Color.rgb(value, 0, 0)
            1 -> Color.rgb(0, value, 0)
            else -> Color.rgb(0, 0, value)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width, height, paint)
        var i = 0
        for (area in template.getAreas(portrait)) {
            val left = area.getX(portrait) * width
            val top = area.getY(portrait) * height
            val right = left + area.getWidth(portrait) * width
            val bottom = top + area.getHeight(portrait) * height
            // Areas of an unavailable template are all light gray instead of colored.
            paint.color = if (isAvailable) colorForPosition(i) else Color.LTGRAY
            // Each area is inset 2 px on every side so neighboring areas stay separated by the
            // gray background.
            canvas.drawRect(left + 2, top + 2, right - 2, bottom - 2, paint)
            val label = (i + 1).toString()
            paint.color = Color.WHITE
            // Labels are 1-based and centered horizontally; adding half the text size to the
            // middle puts the baseline so the digits sit roughly centered.
            canvas.drawText(label,
                    left + ((right - left) / 2 - paint.measureText(label) / 2),
                    top + ((bottom - top) / 2 + paint.textSize / 2), paint)
            i++
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Long screen side over short side. On a 1080x1920 screen this is about 1.78, so a width
        // of 540 gives a height of 960 in portrait and 303 in landscape.
        val aspectRatio = Math.max(AgentInfoHolder.getScreenWidth(), AgentInfoHolder.getScreenHeight()).toFloat() / Math.min(AgentInfoHolder.getScreenWidth(), AgentInfoHolder.getScreenHeight()).toFloat()
        if (portrait) {
            setMeasuredDimension(width, (width.toFloat() * aspectRatio).toInt())
        } else {
            setMeasuredDimension(width, (width.toFloat() / aspectRatio).toInt())
        }
    }
}
