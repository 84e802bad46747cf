/*
 * Base ViewGroup of the hand-laid-out item views: a LayoutHelperView (children get
 * MarginLayoutParams; its companion places one child at a time against an edge of a box, honouring
 * the child's margins and a Gravity for the other axis, and returns the room the child took, 0 for
 * a GONE child). The companion object here, named HELPER, gives those helpers under the names the
 * item views use, so callers may write MarginLayout.x, MarginLayout.HELPER.x or plain x inside a
 * subclass. layoutStart/layoutEnd return the width signed in the direction of travel, so
 * `x += layoutStart(v, x, ...)` walks toward the end in LTR and in RTL.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View

abstract class MarginLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LayoutHelperView(context, attrs, defStyleAttr) {

    fun measureView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun measureMarginChild(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun measureChildWithSpecs(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun layoutChildAt(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int =
        LayoutHelperView.layoutAtBottom(child, bottom, left, right, gravity)

    companion object HELPER {

        /** Measured height plus vertical margins, or 0 when the view is null or GONE. */
        @JvmStatic
        fun outerHeight(view: View?): Int = LayoutHelperView.getOuterHeight(view)

        /** Measured width plus horizontal margins, or 0 when the view is null or GONE. */
        @JvmStatic
        fun outerWidth(view: View?): Int = LayoutHelperView.getOuterWidth(view)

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

        /** Measures [view] within the given specs, less its margins. */
        @JvmStatic
        fun measureChildSize(view: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) =
            LayoutHelperView.measureChildSize(view, widthMeasureSpec, heightMeasureSpec)

        /** ViewGroup.measureChildWithMargins for a view of any parent: margins and used room are taken off. */
        @JvmStatic
        fun measureWithMargins(view: View?, widthMeasureSpec: Int, widthUsed: Int, heightMeasureSpec: Int, heightUsed: Int) =
            LayoutHelperView.measureWithMargins(view, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)

        /** Puts [view]'s top margin edge at [top], placed between [left] and [right] by [gravity]; returns its outer height. */
        @JvmStatic
        fun layoutAtTop(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int =
            LayoutHelperView.layoutAtTop(view, top, left, right, gravity)

        @JvmStatic
        fun layoutAt(view: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutAtTop(view, top, left, right, gravity)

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
        fun layoutAtBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int =
            LayoutHelperView.layoutAtBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAtBottom(view, bottom, left, right, gravity)

        @JvmStatic
        fun layoutChildFromBottom(view: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAtBottom(view, bottom, left, right, gravity)

        /** Puts [view]'s left margin edge at [left], placed between [top] and [bottom] by [gravity]; returns its outer width. */
        @JvmStatic
        fun layoutLeftEdge(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int =
            LayoutHelperView.layoutLeftEdge(view, left, top, bottom, gravity)

        @JvmStatic
        fun layoutLeft(view: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int = layoutLeftEdge(view, left, top, bottom, gravity)

        /** Puts [view]'s right margin edge at [right], placed between [top] and [bottom] by [gravity]; returns its outer width. */
        @JvmStatic
        fun layoutRightEdge(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int =
            LayoutHelperView.layoutRightEdge(view, right, top, bottom, gravity)

        @JvmStatic
        fun layoutFromRight(view: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int = layoutRightEdge(view, right, top, bottom, gravity)

        /** From the start edge; returns the outer width signed toward the end (positive in LTR, negative in RTL). */
        @JvmStatic
        fun layoutStart(view: View?, start: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            LayoutHelperView.layoutStart(view, start, top, bottom, gravity, isRtl)

        /** Against the end edge; returns the outer width signed toward the start (negative in LTR, positive in RTL). */
        @JvmStatic
        fun layoutEnd(view: View?, end: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int =
            LayoutHelperView.layoutEnd(view, end, top, bottom, gravity, isRtl)

        /** Centers [view] in the box left..right, top..bottom. */
        @JvmStatic
        fun layoutCentered(view: View?, left: Int, top: Int, right: Int, bottom: Int) =
            LayoutHelperView.layoutCentered(view, left, top, right, bottom)

    }
}
