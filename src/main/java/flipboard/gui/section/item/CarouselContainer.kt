/*
 * Wraps one scrollable child and decides, for each touch event, whether the nearest enclosing
 * ViewPager2 may take over the gesture. onInterceptTouchEvent passes every event to
 * updateParentIntercept. That method finds the pager, records where the finger went down, and on
 * each move compares the drag against the touch slop. It then asks its direct parent to allow or
 * disallow interception. Android forwards that request to every ancestor, so it reaches the pager.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.sign

internal class CarouselContainer(context: Context) : FrameLayout(context) {
    /**
     * Position of the last ACTION_DOWN, in this view's coordinates; move events measure their drag
     * from it. It is only recorded when a pager ancestor exists and the child can scroll.
     */
    private var downX = 0f
    private var downY = 0f
    private var touchSlop = 0

    /**
     * Answers whether the child can scroll against the finger: a delta of 30 gives direction -1,
     * so a horizontal pager asks canScrollHorizontally(-1), toward the start. With no child the
     * answer is false, and any orientation other than the two ViewPager2 constants throws.
     */
    private fun canScrollInOrientation(orientation: Int, delta: Float): Boolean {
        // Convert delta into a direction (-1 if we want to scroll left, 1 if we want to
        // scroll right)
        val direction = -sign(delta).toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> {
                child?.canScrollHorizontally(direction) ?: false
            }

            ViewPager2.ORIENTATION_VERTICAL -> {
                child?.canScrollVertically(direction) ?: false
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    private fun updateParentIntercept(event: MotionEvent) {
        val parent = parentViewPager
        parent?.let {
            val orientation = it.orientation
            if (!canScrollInOrientation(orientation, -1F) &&
                !canScrollInOrientation(orientation, 1F)
            ) {
                // The child can't scroll either way, leave the events to the pager
                return
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Remember where the gesture started
                downX = event.x
                downY = event.y

                // Keep the parent from intercepting until the drag direction is known
                this.parent.requestDisallowInterceptTouchEvent(true)
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val dx = event.x - downX
                val dy = event.y - downY

                // Movement along the pager's own axis only counts for half
                val scaledDx = abs(dx) * (if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) .5f else 1f)
                val scaledDy = abs(dy) * (if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) 1f else .5f)
                // Until either scaled distance passes the slop, the disallow request from
                // ACTION_DOWN stays in place. Up, cancel and other actions change nothing.
                if (scaledDx > touchSlop || scaledDy > touchSlop) {
                    val deltaIsVertical = scaledDy > scaledDx
                    val viewPagerIsHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
                    if (viewPagerIsHorizontal == deltaIsVertical) {
                        // The drag runs across the pager, let the parent intercept it
                        this.parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        // The drag runs along the pager. Check if we can send it to the
                        // child
                        val delta = if (viewPagerIsHorizontal) dx else dy
                        if (canScrollInOrientation(orientation, delta)) {
                            // The child can scroll
                            this.parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // The child cannot scroll in the requested direction, let the parent
                            // intercept the drag
                            this.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
        }
    }

    private val child: View?
        get() = if (childCount > 0) getChildAt(0) else null

    /**
     * Searched again on every event: it climbs from the direct parent until it finds a ViewPager2
     * or reaches a parent that is not a View, in which case it returns null.
     */
    private val parentViewPager: ViewPager2?
        get() {
            var view: View? = if (parent is View) parent as View else null
            while (view != null && view !is ViewPager2) {
                val newParent = view.parent
                view = if (newParent is View) {
                    newParent
                } else {
                    null
                }
            }
            return if (view is ViewPager2) view else null
        }

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        updateParentIntercept(e)
        return super.onInterceptTouchEvent(e)
    }
}
