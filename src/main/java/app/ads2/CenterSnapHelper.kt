/*
 * Snaps a horizontal RecyclerView so that the chosen item's start edge lines up with the list's
 * start padding. findSnapView picks the item to settle on, and calculateDistanceToFinalSnap turns
 * that item into a horizontal scroll offset. Both share one cached OrientationHelper. Vertical
 * linear layout managers throw, and other layout manager types fall back to LinearSnapHelper's own
 * behaviour.
 */
package app.ads2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

class CenterSnapHelper : LinearSnapHelper() {

    /**
     * This helper is created from the first layout manager passed in and is reused for every later
     * call.
     */
    private var orientationHelper: OrientationHelper? = null

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper? {
        return orientationHelper ?: OrientationHelper.createHorizontalHelper(layoutManager).also {
            orientationHelper = it
        }
    }

    /**
     * The result is positive when the item starts to the right of the padding edge: a view at 40
     * px with 16 px of padding gives 24.
     */
    private fun distanceToStart(targetView: View, orientationHelper: OrientationHelper): Int {
        return (orientationHelper.getDecoratedStart(targetView) -
            orientationHelper.startAfterPadding)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager, targetView: View
    ): IntArray? {
        // Only out[0] is set, so the vertical distance stays 0.
        val out = IntArray(2) { 0 }
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getOrientationHelper(layoutManager)!!)
        } else {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
        return out
    }

    private fun findSnapViewLinear(
        layoutManager: RecyclerView.LayoutManager,
        orientationHelper: OrientationHelper
    ): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }

        val minStartPadding = 0

        val firstVisiblePos = layoutManager.findFirstVisibleItemPosition()
        val lastCompletelyVisible =
            layoutManager.findLastCompletelyVisibleItemPosition()
        // When the last item is fully visible, the list is at its end, and returning null leaves
        // it where it stopped.
        val isLastItemVisible = lastCompletelyVisible == layoutManager.itemCount - 1

        if (firstVisiblePos == RecyclerView.NO_POSITION || isLastItemVisible) {
            // No first visible item or last item visible
            return null
        }

        val firstVisibleView = layoutManager.findViewByPosition(firstVisiblePos)
        // Keeps the first visible item if at least half of it is still on screen. For a 200 px
        // item whose end is at 120, 120 >= 100, so it snaps back to that item; with its end at 60,
        // the next item is chosen.
        return if (orientationHelper.getDecoratedEnd(firstVisibleView) >= orientationHelper.getDecoratedMeasurement(
                firstVisibleView
            ) / 2 && orientationHelper.getDecoratedEnd(firstVisibleView) > minStartPadding
        ) {
            // Past the halfway point, snap to current view
            firstVisibleView
        } else {
            // Before the halfway point, snap to next
            if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) {
                return null
            }
            layoutManager.findViewByPosition(firstVisiblePos + 1)
        }
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        // Non-linear managers use LinearSnapHelper's own choice of view.
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }

        return if (layoutManager.canScrollHorizontally()) {
            findSnapViewLinear(layoutManager, getOrientationHelper(layoutManager)!!)
        } else {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
    }
}
