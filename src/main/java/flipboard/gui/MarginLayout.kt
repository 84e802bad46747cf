/*
 * Base ViewGroup of the hand-laid-out item views. Children get MarginLayoutParams, and the
 * companion object (named HELPER, so callers may write MarginLayout.x, MarginLayout.HELPER.x or
 * plain x inside a subclass) places one child at a time against an edge of a given box, honouring
 * the child's margins and a Gravity for the other axis. Every layout call returns the room the
 * child took on its own axis (0 for a GONE child), so callers can chain them:
 * y += layoutAtTop(a, y, ...). layoutStart/layoutEnd return that width signed in the direction of
 * travel (start to end), so `x += layoutStart(v, x, ...)` walks toward the end in LTR and in RTL.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class MarginLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    /** Measures [child] with its margins against the given parent specs; a null or GONE child is skipped. */
    fun measureChildView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child != null && child.visibility != View.GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    fun measureView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun getOuterHeight(child: View?): Int = outerHeight(child)

    fun getOuterWidth(child: View?): Int = outerWidth(child)

    fun layoutChildAt(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int =
        layoutAtBottom(child, bottom, left, right, gravity)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = when (p) {
        is MarginLayoutParams -> MarginLayoutParams(p)
        null -> generateDefaultLayoutParams()
        else -> MarginLayoutParams(p)
    }

    companion object HELPER {

        private fun View.margins(): ViewGroup.MarginLayoutParams? = layoutParams as? ViewGroup.MarginLayoutParams

        /** Measured height plus vertical margins, or 0 when the view is null or GONE. */
        @JvmStatic
        fun outerHeight(view: View?): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.margins()
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /** Measured width plus horizontal margins, or 0 when the view is null or GONE. */
        @JvmStatic
        fun outerWidth(view: View?): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val lp = view.margins()
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        @JvmStatic
        fun heightOf(view: View?): Int = outerHeight(view)

        @JvmStatic
        fun getMeasuredHeightWithMargins(view: View?): Int = outerHeight(view)

        @JvmStatic
        fun getHeightWithMargins(view: View?): Int = outerHeight(view)

        @JvmStatic
        fun getMeasuredWidthWithMargins(view: View?): Int = outerWidth(view)

        @JvmStatic
        fun getWidthWithMargins(view: View?): Int = outerWidth(view)

        @JvmStatic
        fun getMeasuredWidth(view: View?): Int = outerWidth(view)

        /** Measures [view] as its own layout params ask within the given specs (margins not counted). */
        @JvmStatic
        fun measureChildSize(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
            measureWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }

        /** Like ViewGroup.measureChildWithMargins, for a view of any parent: margins and used room are taken off. */
        @JvmStatic
        fun measureWithMargins(view: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) {
            if (view == null || view.visibility == View.GONE) return
            val lp = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val mlp = lp as? ViewGroup.MarginLayoutParams
            val horizontal = (mlp?.leftMargin ?: 0) + (mlp?.rightMargin ?: 0) + widthUsed
            val vertical = (mlp?.topMargin ?: 0) + (mlp?.bottomMargin ?: 0) + heightUsed
            view.measure(
                ViewGroup.getChildMeasureSpec(widthMeasureSpec, horizontal, lp.width),
                ViewGroup.getChildMeasureSpec(heightMeasureSpec, vertical, lp.height),
            )
        }

        private fun horizontalLeft(view: View, left: Int, right: Int, gravity: Int): Int {
            val lp = view.margins()
            val leftMargin = lp?.leftMargin ?: 0
            val rightMargin = lp?.rightMargin ?: 0
            return when (Gravity.getAbsoluteGravity(gravity, view.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.RIGHT -> right - rightMargin - view.measuredWidth
                Gravity.CENTER_HORIZONTAL -> left + (right - left - outerWidth(view)) / 2 + leftMargin
                else -> left + leftMargin
            }
        }

        private fun verticalTop(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val lp = view.margins()
            val topMargin = lp?.topMargin ?: 0
            val bottomMargin = lp?.bottomMargin ?: 0
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.BOTTOM -> bottom - bottomMargin - view.measuredHeight
                Gravity.CENTER_VERTICAL -> top + (bottom - top - outerHeight(view)) / 2 + topMargin
                else -> top + topMargin
            }
        }

        /** Puts [view]'s top margin edge at [top], placed between [left] and [right] by [gravity]; returns its outer height. */
        @JvmStatic
        fun layoutAtTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val x = horizontalLeft(view, left, right, gravity)
            val y = top + (view.margins()?.topMargin ?: 0)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return outerHeight(view)
        }

        @JvmStatic
        fun layoutTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutChildFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutFromTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutChild(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(view, top, left, right, gravity)

        /** Puts [view]'s bottom margin edge at [bottom], placed between [left] and [right] by [gravity]; returns its outer height. */
        @JvmStatic
        fun layoutAtBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val x = horizontalLeft(view, left, right, gravity)
            val y = bottom - (view.margins()?.bottomMargin ?: 0) - view.measuredHeight
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return outerHeight(view)
        }

        @JvmStatic
        fun layoutBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAtBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutChildFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAtBottom(view, bottom, left, right, gravity)

        /** Puts [view]'s left margin edge at [left], placed between [top] and [bottom] by [gravity]; returns its outer width. */
        @JvmStatic
        fun layoutLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val x = left + (view.margins()?.leftMargin ?: 0)
            val y = verticalTop(view, top, bottom, gravity)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return outerWidth(view)
        }

        @JvmStatic
        fun layoutLeftEdge(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutLeft(view, left, top, bottom, gravity)

        /** Puts [view]'s right margin edge at [right], placed between [top] and [bottom] by [gravity]; returns its outer width. */
        @JvmStatic
        fun layoutFromRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (view == null || view.visibility == View.GONE) return 0
            val x = right - (view.margins()?.rightMargin ?: 0) - view.measuredWidth
            val y = verticalTop(view, top, bottom, gravity)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
            return outerWidth(view)
        }

        @JvmStatic
        fun layoutRightEdge(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int = layoutFromRight(view, right, top, bottom, gravity)

        /**
         * Lays [view] out from the start edge [start] (the left edge in LTR, the right edge in RTL) and returns its outer
         * width signed toward the end: positive in LTR, negative in RTL.
         */
        @JvmStatic
        fun layoutStart(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            if (isRtl) -layoutFromRight(view, start, top, bottom, gravity) else layoutLeft(view, start, top, bottom, gravity)

        /**
         * Lays [view] out against the end edge [end] (the right edge in LTR, the left edge in RTL) and returns its outer
         * width signed toward the start: negative in LTR, positive in RTL.
         */
        @JvmStatic
        fun layoutEnd(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            if (isRtl) layoutLeft(view, end, top, bottom, gravity) else -layoutFromRight(view, end, top, bottom, gravity)

        /** Centers [view] (with its margins) in the box left..right, top..bottom. */
        @JvmStatic
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (view == null || view.visibility == View.GONE) return
            val lp = view.margins()
            val x = left + (right - left - outerWidth(view)) / 2 + (lp?.leftMargin ?: 0)
            val y = top + (bottom - top - outerHeight(view)) / 2 + (lp?.topMargin ?: 0)
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
    }
}
