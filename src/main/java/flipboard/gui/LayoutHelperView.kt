package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class LayoutHelperView : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr)

    override fun checkLayoutParams(p: LayoutParams?): Boolean {
        return p is MarginLayoutParams
    }

    override fun generateDefaultLayoutParams(): LayoutParams? {
        return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    protected fun measureChildWithMargins(
        child: View?,
        parentWidthMeasureSpec: Int,
        parentHeightMeasureSpec: Int,
    ) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    /** Measures [child] with its margins, if it is non-null and not [View.GONE]. */
    fun measureChildView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)

    override fun measureChildWithMargins(
        child: View?,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int,
    ) {
        if (child != null && child.visibility != GONE) {
            super.measureChildWithMargins(
                child,
                parentWidthMeasureSpec,
                widthUsed,
                parentHeightMeasureSpec,
                heightUsed,
            )
        }
    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return MarginLayoutParams(p)
    }

    companion object {
        /**
         * Measure the given child, only if it is non-null and not [View.GONE].
         */
        fun measureChildSize(
            child: View?,
            parentWidthMeasureSpec: Int,
            parentHeightMeasureSpec: Int,
        ) {
            measureWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        /**
         * Measure the given child with the given used width and height, only if it is non-null and not [View.GONE].
         */
        fun measureWithMargins(
            child: View?,
            parentWidthMeasureSpec: Int,
            widthUsed: Int,
            parentHeightMeasureSpec: Int,
            heightUsed: Int,
        ) {
            if (child != null && child.visibility != GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                val childWidthMeasureSpec = getChildMeasureSpec(
                    parentWidthMeasureSpec,
                    lp.leftMargin + lp.rightMargin + widthUsed,
                    lp.width,
                )
                val childHeightMeasureSpec = getChildMeasureSpec(
                    parentHeightMeasureSpec,
                    lp.topMargin + lp.bottomMargin + heightUsed,
                    lp.height,
                )
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
        }

        /**
         * Layout a child with its bottom margin edge at [bottom], placed horizontally within the given bounds by [gravity].
         *
         * @return the height of the child plus its vertical margins.
         */
        @JvmStatic
        fun layoutAtBottom(
            child: View?,
            bottom: Int,
            leftBound: Int,
            rightBound: Int,
            gravity: Int,
        ): Int {
            if (child != null && child.visibility != GONE) {
                val childLp = child.layoutParams as MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childLeft = resolveHorizontalPosition(
                    child,
                    childLp,
                    childWidth,
                    leftBound,
                    rightBound,
                    gravity,
                )
                val childRight = childLeft + childWidth
                val childBottomIncludingMargin = bottom - childLp.bottomMargin
                val childTop = childBottomIncludingMargin - childHeight
                child.layout(childLeft, childTop, childRight, childBottomIncludingMargin)
                return childLp.topMargin + childHeight + childLp.bottomMargin
            }
            return 0
        }

        /**
         * Layout a child at the logical end edge [end], placed vertically within the given bounds by [gravity].
         *
         * @return the width of the child plus its horizontal margins, negated when laid out against the right edge.
         */
        fun layoutEnd(
            child: View?,
            end: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
            isLayoutRtl: Boolean,
        ): Int {
            return if (isLayoutRtl) {
                layoutLeftEdge(child, end, topBound, bottomBound, gravity)
            } else {
                -layoutRightEdge(child, end, topBound, bottomBound, gravity)
            }
        }

        /**
         * Layout a child at the logical start edge [start], placed vertically within the given bounds by [gravity].
         *
         * @return the width of the child plus its horizontal margins, negated when laid out against the right edge.
         */
        fun layoutStart(
            child: View?,
            start: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
            isLayoutRtl: Boolean,
        ): Int {
            return if (isLayoutRtl) {
                -layoutRightEdge(child, start, topBound, bottomBound, gravity)
            } else {
                layoutLeftEdge(child, start, topBound, bottomBound, gravity)
            }
        }

        /**
         * Layout a child with its right margin edge at [right], placed vertically within the given bounds by [gravity].
         *
         * @return the width of the child plus its horizontal margins.
         */
        @JvmStatic
        fun layoutRightEdge(
            child: View?,
            right: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
        ): Int {
            if (child != null && child.visibility != GONE) {
                val childLp = child.layoutParams as MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childTop = resolveVerticalPosition(
                    childLp,
                    childHeight,
                    topBound,
                    bottomBound,
                    gravity,
                )
                val childRight = right - childLp.rightMargin
                val childLeft = childRight - childWidth
                child.layout(childLeft, childTop, childRight, childTop + childHeight)
                return childLp.leftMargin + childWidth + childLp.rightMargin
            }
            return 0
        }

        /**
         * Layout a child with its left margin edge at [left], placed vertically within the given bounds by [gravity].
         *
         * @return the width of the child plus its horizontal margins.
         */
        @JvmStatic
        fun layoutLeftEdge(
            child: View?,
            left: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
        ): Int {
            if (child != null && child.visibility != GONE) {
                val childLp = child.layoutParams as MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childTop = resolveVerticalPosition(
                    childLp,
                    childHeight,
                    topBound,
                    bottomBound,
                    gravity,
                )
                val childLeft = left + childLp.leftMargin
                val childRight = childLeft + childWidth
                child.layout(childLeft, childTop, childRight, childTop + childHeight)
                return childLp.leftMargin + childWidth + childLp.rightMargin
            }
            return 0
        }

        /**
         * Layout a child with its top margin edge at [top], placed horizontally within the given bounds by [gravity].
         *
         * @return the height of the child plus its vertical margins.
         */
        @JvmStatic
        fun layoutAtTop(
            child: View?,
            top: Int,
            leftBound: Int,
            rightBound: Int,
            gravity: Int,
        ): Int {
            if (child != null && child.visibility != GONE) {
                val childLp = child.layoutParams as MarginLayoutParams
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight
                val childLeft = resolveHorizontalPosition(
                    child,
                    childLp,
                    childWidth,
                    leftBound,
                    rightBound,
                    gravity,
                )
                val childRight = childLeft + childWidth
                val childTopIncludingMargin = top + childLp.topMargin
                child.layout(childLeft, childTopIncludingMargin, childRight, childTopIncludingMargin + childHeight)
                return childLp.topMargin + childHeight + childLp.bottomMargin
            }
            return 0
        }

        @SuppressLint("RtlHardcoded")
        private fun resolveHorizontalPosition(
            child: View,
            childLp: MarginLayoutParams,
            childWidth: Int,
            leftBound: Int,
            rightBound: Int,
            gravity: Int,
        ): Int {
            val absoluteGravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
            return when (absoluteGravity) {
                Gravity.LEFT ->
                    leftBound + childLp.leftMargin
                Gravity.RIGHT ->
                    rightBound - childLp.rightMargin - childWidth
                else -> {
                    // Otherwise, center the child in the remaining space.
                    val remainingSpace = rightBound - leftBound - childLp.leftMargin - childWidth - childLp.rightMargin
                    leftBound + childLp.leftMargin + remainingSpace / 2
                }
            }
        }

        /**
         * Resolve the vertical position of a child within the given top and bottom bounds, taking into account the given gravity for the child.
         */
        private fun resolveVerticalPosition(
            childLp: MarginLayoutParams,
            childHeight: Int,
            topBound: Int,
            bottomBound: Int,
            gravity: Int,
        ): Int {
            // Without top or bottom gravity, center the child in the remaining space.
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> topBound + childLp.topMargin
                Gravity.BOTTOM -> bottomBound - childLp.bottomMargin - childHeight
                else -> {
                    val remainingSpace = bottomBound - topBound - childLp.topMargin - childHeight - childLp.bottomMargin
                    topBound + childLp.topMargin + remainingSpace / 2
                }
            }
        }

        /**
         * Get the given child's height plus margins.
         */
        @JvmStatic
        fun getOuterHeight(child: View?): Int {
            if (child != null && child.visibility != GONE) {
                val childLp = child.layoutParams as MarginLayoutParams
                val childTopIncludingMargin = childLp.topMargin
                val childBottomIncludingMargin = childLp.bottomMargin
                val childHeight = childTopIncludingMargin + child.measuredHeight + childBottomIncludingMargin
                return childHeight
            }
            return 0
        }

        /**
         * Get the given child's width plus margins.
         */
        @JvmStatic
        fun getOuterWidth(child: View?): Int {
            if (child != null && child.visibility != GONE) {
                val childLp = child.layoutParams as MarginLayoutParams
                val childLeftIncludingMargin = childLp.leftMargin
                val childRightIncludingMargin = childLp.rightMargin
                val childWidth = childLeftIncludingMargin + child.measuredWidth + childRightIncludingMargin
                return childWidth
            }
            return 0
        }

        @JvmStatic
        fun outerHeight(child: View?): Int = getOuterHeight(child)

        @JvmStatic
        fun outerWidth(child: View?): Int = getOuterWidth(child)

        fun layoutCentered(
            child: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            if (child != null && child.visibility != GONE) {
                val lp = child.layoutParams as MarginLayoutParams

                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight

                val childLeft = lp.leftMargin + (left + (right - left - childWidth) / 2)
                val childTop = lp.topMargin + (top + (bottom - top - childHeight) / 2)

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
            }
        }
    }
}
