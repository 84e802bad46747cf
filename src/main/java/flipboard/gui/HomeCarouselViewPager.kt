/*
 * A pager that can be moved to a page by code with a chosen scroll duration and an ease-out curve,
 * and that blocks touch until that scroll settles before running a callback. scrollToItem stores
 * the duration, the callback and a touch block in fields. The replacement Scroller reads the
 * duration whenever the pager starts a scroll. The idle page-state listener then clears the
 * duration, lifts the block and runs the callback. setScrollEnabled separately turns off swiping,
 * and setActive passes an active flag to the current page through the adapter.
 */
package flipboard.gui

import activation.Activatable
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.board.HomeCarouselAdapter
import viewutil.ViewUtils

class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs), Activatable {
    private val scrollInterpolator = Interpolator { easeOutQuint(it) }
    /**
     * -1 means no override, so the pager's own scroll duration is used.
     */
    private var scrollDuration = -1
    /**
     * Callback for the scroll now running, invoked once the pager reaches the idle state.
     */
    private var endAction: (() -> Unit)? = null
    private var dispatchTouchEnabled = true
    private var interceptTouchEnabled = true
    var activeNow = false

    init {
        // Swap in a scroller whose duration and easing can be controlled
        try {
            // If the field is absent or cannot be set, the exceptions are swallowed and the stock
            // scroller remains, so scrollToItem durations and easing do not apply.
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, CarouselScroller(context, scrollInterpolator))
        } catch (ignored: NoSuchFieldException) {
        } catch (ignored: IllegalArgumentException) {
        } catch (ignored: IllegalAccessException) {
        }

        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Reset duration and restore touch events
                    scrollDuration = -1
                    dispatchTouchEnabled = true
                    // The field is cleared before the callback runs, so a callback that calls
                    // scrollToItem can store its own endAction without it being wiped afterwards.
                    val endAction = endAction
                    this@HomeCarouselViewPager.endAction = null
                    endAction?.invoke()
                }
            }
        })
    }

    private fun easeOutQuint(i: Float): Float {
        // Maps progress 0..1 to 0..1 with a fast start: 0.5 gives t = -0.5, t^5 = -0.03125, result
        // 0.96875.
        val t = i - 1.0f
        return t * t * t * t * t + 1.0f
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // A pending scrollDuration in either overload overrides whatever duration the pager
            // asks for.
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }

    fun scrollToItem(position: Int, duration: Int, delay: Long = 0, endAction: (() -> Unit)? = null) {
        // No scroll starts, so no idle state would fire; the callback runs at once and touch is
        // left enabled.
        if (currentItem == position) {
            endAction?.invoke()
            return
        }

        scrollDuration = duration
        dispatchTouchEnabled = false // Ignore touch events during scroll
        // A callback still pending from an earlier scroll is run now rather than dropped.
        this.endAction?.invoke()
        this.endAction = endAction

        // Touch stays blocked and the duration stays set during the delay as well.
        if (delay > 0) {
            postDelayed(object : Runnable {
                override fun run() {
                    currentItem = position
                }
            }, delay)
        } else {
            currentItem = position
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (dispatchTouchEnabled) {
            super.dispatchTouchEvent(ev)
        } else {
            false
        }
    }

    override fun setActive(active: Boolean): Boolean {
        this.activeNow = active

        // Update the state of the current item
        val adapter = adapter
        if (adapter is HomeCarouselAdapter) {
            val homeCarouselAdapter = adapter as HomeCarouselAdapter
            val currentPosition = homeCarouselAdapter.getCurrentPosition()
            if (currentPosition == homeCarouselAdapter.lastPosition) {
                ViewUtils.setActive(homeCarouselAdapter.getCurrentPage()?.root, active)
            } else {
                homeCarouselAdapter.getPageViewAt(currentPosition)?.setLoadingState(active, true)
            }
        }
        return active
    }

    /**
     * Gating interception and the pager's own touch handling turns off swiping, while dispatch
     * still passes events to child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (interceptTouchEnabled) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (interceptTouchEnabled) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }

    fun setScrollEnabled(scrollEnabled: Boolean) {
        interceptTouchEnabled = scrollEnabled
    }
}
