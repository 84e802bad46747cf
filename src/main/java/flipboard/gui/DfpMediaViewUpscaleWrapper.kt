/*
 * Lets its single child lay out as if the space were 1.44 times smaller, then scales the child up
 * by 1.44 from its top-left corner so it fills the wrapper. onViewAdded records the child and sets
 * its scale and pivots, and onMeasure measures it with shrunk specs while reporting the full size
 * for the wrapper itself.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

// A wrapper view that decreases the measured size of all views given to us, then scales those views up!
class DfpMediaViewUpscaleWrapper : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    lateinit var child: View

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val myWidth = MeasureSpec.getSize(widthMeasureSpec)
        val myHeight = MeasureSpec.getSize(heightMeasureSpec)

        // For example, a width of 720 becomes 500 (720 / 1.44); fractions are dropped by toInt.
        val desiredWidth = scaleDownSize(myWidth)
        val desiredHeight = scaleDownSize(myHeight)

        val newWidthSpec = MeasureSpec.makeMeasureSpec(
            desiredWidth,
            MeasureSpec.getMode(widthMeasureSpec)
        )
        val newHeightSpec = MeasureSpec.makeMeasureSpec(
            desiredHeight,
            MeasureSpec.getMode(heightMeasureSpec)
        )

        // Needs a child to have been added already; if there is none, the lateinit access throws.
        child.measure(newWidthSpec, newHeightSpec)
        setMeasuredDimension(myWidth, myHeight)
    }

    override fun onViewAdded(child: View) {
        // childCount already includes the new view when this runs, so adding a second child
        // throws.
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }

        this.child = child
        // A pivot of 0 makes the scaled child grow right and down from the top-left corner instead
        // of around its center.
        child.pivotY = 0f
        child.scaleX = SCALE_FACTOR // horizontal scale
        child.pivotX = 0f
        child.scaleY = SCALE_FACTOR // vertical scale
    }

    companion object {
        private fun scaleDownSize(size: Int): Int {
            return (size).div(SCALE_FACTOR).toInt()
        }

        private const val SCALE_FACTOR = 1.44f
    }
}
