/*
 * Draws a filled bar under the characters from underlineLowerBound to underlineUpperBound, before
 * the text so the glyphs sit on top of it. The bar appears only when the bounds pass isValidRange
 * and the whole range lies on one line. Colour and thickness come from XML attributes, with
 * defaults of the brand colour and 4dp, and the measured height grows by the thickness. Bound
 * changes show at the next draw.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import app.util2.AndroidUtils
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import kotlin.math.roundToInt

class FLPartialUnderlineTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle) {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val lineOffset = 4 * context.resources.displayMetrics.density

    var underlineLowerBound: Int? = null
    var underlineUpperBound: Int? = null
    private val defaultLineHeight = 4 * context.resources.displayMetrics.density
    private val defaultLineColor = AndroidUtils.getColorById(context, R.color.cover_underline_brand)

    /**
     * Runs after linePaint and the defaults above are set, which the accessors below rely on.
     */
    init {
        context.obtainStyledAttributes(
                attrs,
                R.styleable.FLPartialUnderlineTextView,
                defStyle, 0).apply {
            lineColor = getColor(R.styleable.FLPartialUnderlineTextView_underlineColor, defaultLineColor)
            underlineHeight = getDimension(R.styleable.FLPartialUnderlineTextView_underlineHeight, defaultLineHeight)
            recycle()
        }
    }

    private var lineColor: Int
        get() = linePaint.color
        set(value) {
            if (linePaint.color != value) {
                linePaint.color = value
                invalidate()
            }
        }

    /**
     * Example with "Hello": bounds 0 and 4 pass, while an upper bound of 5 fails. The order of the
     * two bounds is not checked.
     */
    private fun isValidRange(text: CharSequence?, fromIndex: Int?, toIndex: Int?) = when {
        text.isNullOrEmpty() -> false
        fromIndex == null || toIndex == null -> false
        fromIndex < 0 -> false
        toIndex > text.length - 1 -> false
        else -> true
    }

    /**
     * Stored as the paint's stroke width, which FILL drawing ignores. A change also reapplies the
     * current extra line spacing with a multiplier of 1.
     */
    private var underlineHeight: Float
        get() = linePaint.strokeWidth
        set(value) {
            if (linePaint.strokeWidth != value) {
                linePaint.strokeWidth = value
                setLineSpacing(lineSpacingExtra, 1F)
            }
        }

    override fun onDraw(canvas: Canvas) {
        if (isValidRange(text, underlineLowerBound, underlineUpperBound)) {
            this.let { textView ->
                val layout = textView.layout
                val lowerBound = underlineLowerBound ?: -1
                val upperBound = underlineUpperBound ?: -1
                Rect().let { bounds ->
                    for (lineNum in 0 until lineCount) {
                        val lineStart = layout.getLineStart(lineNum)
                        val lineEnd = layout.getLineEnd(lineNum)
                        // A range split across lines draws nothing. The bar runs between the
                        // leading edges of the two bound characters, so the upper character is not
                        // covered, and its top sits 4dp below the baseline.
                        if (lineStart <= lowerBound && lineEnd >= upperBound) {
                            val startX = layout.getPrimaryHorizontal(lowerBound)
                            val endX = layout.getPrimaryHorizontal(upperBound)
                            val yOffset = lineOffset + textView.getLineBounds(lineNum, bounds)
                            canvas.drawRect(startX, yOffset, endX, yOffset + underlineHeight, linePaint)
                        }
                    }
                }
            }
        }

        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: 4dp at density 2 adds 8 px.
        setMeasuredDimension(measuredWidth, measuredHeight + underlineHeight.roundToInt())
    }
}
