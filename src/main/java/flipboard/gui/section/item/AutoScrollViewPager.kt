/*
 * Shows a looping carousel of config sections that pages forward by itself. setCardSections pads
 * the list with a copy of the last section at the front and a copy of the first at the end. Once
 * scrolling settles, the page-change listener jumps without animation from either copy to its real
 * counterpart, so forward auto-paging never reaches an end. currentPage is shared: the auto-scroll
 * runnable increments it, and the listener resets it to the settled item. Window attach, temporary
 * detach and touch events start and stop the runnable, and a reflected scroller stretches each
 * page animation.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.ConfigSectionPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.FlipLog

class AutoScrollViewPager(context: Context) : ViewPager(context) {
    private var itemCount = 0
    /**
     * Starts at 1, the first real section, because index 0 holds the padded copy of the last one.
     */
    private var currentPage = 1

    fun startAutoScroll(delay: Long) {
        // Removing any pending task first keeps at most one runnable queued, so repeated starts
        // don't speed up paging.
        stopAutoScroll()
        if (itemCount > 0) {
            setCurrentItem(currentPage)
            postDelayed(autoScrollTask, delay)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollTask)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoScroll(2000L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startAutoScroll(2000L)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
            // Auto-scroll resumes 5000 ms after the finger lifts or the gesture is cancelled.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000L)
        }
        return super.onTouchEvent(ev)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        val pagerSections = ArrayList<ConfigSection>()
        // Requires a non-empty list. For sections [A,B,C] the pager gets [C,A,B,C,A], so itemCount
        // becomes 5.
        pagerSections.add(cardSections[cardSections.size - 1])
        pagerSections.addAll(cardSections)
        pagerSections.add(cardSections[0])
        val adapter = ConfigSectionPagerAdapter(context, pagerSections)
        setAdapter(adapter)
        itemCount = adapter.count
    }

    private val autoScrollTask: Runnable = object : Runnable {
        override fun run() {
            currentPage += 1
            setCurrentItem(currentPage, true)
            // Reposts itself, so paging repeats every 5000 ms until stopAutoScroll removes it.
            postDelayed(this, 5000L)
        }
    }

    init {
        this.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) {
                    // Wrap around the duplicated first and last pages
                    val lastIndex = itemCount - 2
                    // With 5 items lastIndex is 3. Settling on 0 jumps to 3, and settling on 4
                    // jumps to 1; both jumps are unanimated, so the same section stays on screen.
                    currentPage = when {
                        currentItem == 0 -> {
                            setCurrentItem(lastIndex, false)
                            lastIndex
                        }
                        currentItem > lastIndex -> {
                            setCurrentItem(1, false)
                            1
                        }
                        else -> currentItem
                    }
                }
            }
        })
        try {
            // Assigns a ScaledScroller to the declared field x, built with the static Interpolator
            // read from D0. If either lookup fails, the error is only logged and the pager is left
            // unchanged.
            val xField = ViewPager::class.java.getDeclaredField("x").apply { isAccessible = true }
            val interpolator = ViewPager::class.java.getDeclaredField("D0").also { it.isAccessible = true }[null] as Interpolator
            val factor = 3.0 // a 3 times increase in the duration
            xField[this] = ScaledScroller(context, interpolator).also { it.scaleFactor = factor }
        } catch (e: NoSuchFieldException) {
            FlipLog.MAIN.debug(e)
        } catch (e: IllegalAccessException) {
            FlipLog.MAIN.debug(e)
        }
    }

    // ScaledScroller used in ViewPager
    private class ScaledScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        var scaleFactor = 1.0

        /**
         * Stretches every scroll's duration by scaleFactor and truncates the result to Int, so a
         * 250 ms scroll with factor 3.0 becomes 750 ms.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * scaleFactor).toInt())
        }
    }

    companion object {
        const val DEFAULT_LIMIT = 8
    }
}
