/*
 * Picks the child whose center lies nearest the center of the RecyclerView's visible area,
 * considering only children the supplied predicate accepts, and turns off its own fling handling.
 * The orientation helper is cached and rebuilt whenever a different layout manager is passed.
 */
package feed.cards

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class CenterSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {
    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (orientationHelper == null || orientationHelper?.layoutManager != layoutManager) {
            orientationHelper = if (layoutManager.canScrollHorizontally()) {
                OrientationHelper.createHorizontalHelper(layoutManager)
            } else {
                OrientationHelper.createVerticalHelper(layoutManager)
            }
        }
        return orientationHelper!!
    }

    override fun onFling(velocityX: Int, velocityY: Int) = false

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) return null

        var closestChild: View? = null
        val orientationHelper = getOrientationHelper(layoutManager)

        // With padding clipped, the center is the middle of the padded area, so a start of 16 and
        // a space of 300 give 166. Otherwise the center is half the end edge.
        val center: Int =
                if (layoutManager.clipToPadding) {
                    val start = orientationHelper.startAfterPadding
                    start + orientationHelper.totalSpace / 2
                } else {
                    orientationHelper.end / 2
                }
        var absClosest = Integer.MAX_VALUE

        var i = 0
        while (i < childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null && canSnapToChild(child)) {
                val childCenter = orientationHelper.getDecoratedStart(child) + orientationHelper.getDecoratedMeasurement(child) / 2
                val distance = Math.abs(childCenter - center)

                // Strict less-than keeps the earlier child on ties. Null is returned when no child
                // passes the predicate.
                if (distance < absClosest) {
                    absClosest = distance
                    closestChild = child
                }
            }
            i++
        }
        return closestChild
    }
}
