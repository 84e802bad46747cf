/*
 * Draws a filled isosceles triangle of a given pixel base and height that points up, down, left,
 * right, or toward the layout start or end, with its tip centered or pushed to one side.
 * updatePath builds the shape in unrotated coordinates, onMeasure sizes the view to it plus
 * padding, and onDraw fills it. DOWN and LEFT are drawn as UP and RIGHT shapes flipped 180 degrees
 * about the view center, driven by the rotated flag that updatePath sets.
 */
package flipboard.gui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.core.R

class TriangleView : View {
    private var triangleBase = 0
    private var triangleHeight = 0
    private var pointDirection = Direction.UP
    /**
     * True when the resolved direction is DOWN or LEFT. It is set only in updatePath and read by
     * onDraw.
     */
    private var rotated = true
    private var pointAlignment = Alignment.CENTER
    private var lastLayoutDirection = -1 // Layout direction the path was last built for
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val path = Path()

    constructor(context: Context) : super(context) {
        updatePath()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updatePath()
    }

    /**
     * Missing dimensions keep their current value of 0. Enum attributes are matched by ordinal, so
     * their integer values must follow declaration order. Absent or out-of-range values fall back
     * to UP or CENTER through getOrNull.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0)
        fillPaint.color = a.getColor(R.styleable.TriangleView_fillColor, fillPaint.color)
        triangleBase = a.getDimensionPixelSize(R.styleable.TriangleView_triangleBase, triangleBase)
        triangleHeight = a.getDimensionPixelSize(R.styleable.TriangleView_triangleHeight, triangleHeight)
        pointDirection = Direction.entries.getOrNull(a.getInt(R.styleable.TriangleView_pointDirection, -1)) ?: Direction.UP
        pointAlignment = Alignment.entries.getOrNull(a.getInt(R.styleable.TriangleView_pointAlignment, -1)) ?: Alignment.CENTER
        a.recycle()
    }

    /**
     * Resolves START and END against the current layout direction, then traces three corners.
     * Example: base 20, height 10, UP, CENTER gives (0,10), (20,10), (10,0). For LEFT or RIGHT,
     * the base lies on x = 0 and the tip on x = triangleHeight.
     */
    private fun updatePath() {
        lastLayoutDirection = layoutDirection
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val pointDirection = pointDirection.toAbsoluteDirection(isRtl)
        val pointAlignment = pointAlignment.toAbsoluteAlignment(isRtl)
        var horizontalPadding = triangleBase.toFloat()
        var verticalPadding = triangleHeight.toFloat()
        path.reset()
        rotated = pointDirection == Direction.DOWN || pointDirection == Direction.LEFT
        when (pointDirection) {
            Direction.DOWN, Direction.UP -> {
                path.moveTo(0f, verticalPadding)
                path.lineTo(horizontalPadding, verticalPadding)
                // The 180 degree flip in onDraw mirrors the tip, so the tip goes to 0 or stays at
                // the full base depending on rotation. For example, LEFT on a DOWN triangle keeps
                // x = base, which the flip carries to the left edge. All other alignments put the
                // tip at base / 2.
                when (pointAlignment) {
                    Alignment.LEFT -> if (!rotated) {
                        horizontalPadding = 0f
                    }

                    Alignment.RIGHT -> if (rotated) {
                        horizontalPadding = 0f
                    }

                    else -> horizontalPadding /= 2f
                }
                path.lineTo(horizontalPadding, 0f)
            }

            else -> {
                path.moveTo(0f, 0f)
                path.lineTo(0f, horizontalPadding)
                // The same mirroring applies on the y axis. TOP on a LEFT-pointing triangle stays
                // at y = base so the flip lifts it to the top. CENTER, LEFT and RIGHT center the
                // tip.
                when (pointAlignment) {
                    Alignment.BOTTOM -> if (rotated) {
                        horizontalPadding = 0f
                    }

                    Alignment.TOP -> if (!rotated) {
                        horizontalPadding = 0f
                    }

                    else -> horizontalPadding /= 2f
                }
                path.lineTo(triangleHeight.toFloat(), horizontalPadding)
            }
        }
        path.close()
        // The flip draws (x, y) at (width − x, height − y), so a rotated path is offset by the
        // right and bottom padding instead.
        val offsetX = if (rotated) paddingRight.toFloat() else paddingLeft.toFloat()
        val offsetY = if (rotated) paddingBottom.toFloat() else paddingTop.toFloat()
        path.offset(offsetX, offsetY)
    }

    fun setFillColor(color: Int) {
        fillPaint.color = color
    }

    fun setTriangleSize(triangleBase: Int, triangleHeight: Int) {
        if (this.triangleBase != triangleBase || this.triangleHeight != triangleHeight) {
            this.triangleBase = triangleBase
            this.triangleHeight = triangleHeight
            updatePath()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Only START and END depend on layout direction. So the path is rebuilt only when one of
        // them is in use and the direction differs from the one recorded by updatePath.
        if ((pointDirection.isRelative || pointAlignment.isRelative) && lastLayoutDirection != layoutDirection) {
            updatePath()
        }

        // Find the center for the rotation
        val width = measuredWidth
        val height = measuredHeight
        if (rotated) {
            canvas.save()
            canvas.rotate(180f, width / 2f, height / 2f)
        }
        canvas.drawPath(path, fillPaint)
        if (rotated) {
            canvas.restore()
        }
    }

    /**
     * Ignores the measure specs. Horizontal directions, including unresolved START and END, swap
     * base and height. Example: base 20, height 10, LEFT, with 4 px padding on every side,
     * measures 18 wide and 28 tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        when (pointDirection) {
            Direction.DOWN, Direction.UP -> setMeasuredDimension(
                triangleBase + horizontalPadding,
                triangleHeight + verticalPadding
            )

            else -> setMeasuredDimension(
                triangleHeight + horizontalPadding,
                triangleBase + verticalPadding
            )
        }
    }

    fun setPointDirection(pointDirection: Direction) {
        if (this.pointDirection != pointDirection) {
            this.pointDirection = pointDirection
            updatePath()
        }
    }

    enum class Direction(private val relative: Boolean = false) {
        UP, DOWN, LEFT, RIGHT, START(true), END(true);

        val isRelative: Boolean
            get() = relative

        fun toAbsoluteDirection(isRtl: Boolean): Direction {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }

    private enum class Alignment(val isRelative: Boolean = false) {
        CENTER, TOP, BOTTOM, LEFT, RIGHT, START(true), END(true);

        fun toAbsoluteAlignment(isRtl: Boolean): Alignment {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }
}
