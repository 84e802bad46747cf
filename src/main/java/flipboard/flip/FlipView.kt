/*
 * Pages through adapter-supplied views by turning each page about a fold, driven by touch drags,
 * D-pad keys or programmatic jumps. Every child is a FlipPageView wrapper, and the adapter creates
 * and destroys the items kept in items by index, so only pages within offscreenPageLimit of
 * currentIndex stay loaded. A drag passes through onInterceptTouchEvent, which selects and
 * prepares the page, then onTouchEvent, which turns finger travel into an angle between 0 and PI,
 * and then settleFlip, which animates the page to rest and may move the selection on. Page changes
 * run between the adapter's startUpdate and finishUpdate under this view's lock, and
 * updateDrawingOrder runs after pages are added, removed or reselected so that the fully visible
 * page draws on top.
 */
package flipboard.flip

import activation.Activatable
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.BundleCompat
import androidx.viewpager.widget.PagerAdapter as FlipAdapter
import flipboard.app.flipping.FlipProgressEvents
import viewutil.ViewUtils

/**
 * A view that allows the user to page through screens of information, as in a book or magazine.
 */
class FlipView : FrameLayout, Activatable {

    /**
     * A listener for overflipping past the first or the last page
     */
    interface OverFlipListener {
        /**
         * Called each time the overflip moves
         */
        fun onOverFlipMove(angle: Float)

        /**
         * Called when the overflip was released
         *
         * @param angle the angle of overflip, in the range [0..Math.PI]
         */
        fun onOverFlipRelease(angle: Float)
    }

    /**
     * Chooses the axis that drags, D-pad keys, nested scroll checks and velocity readings use.
     */
    enum class Orientation {
        HORIZONTAL,
        VERTICAL;

    }

    /**
     * Reported to the flip state listeners whenever flipState actually changes. A drag sets
     * FLIPPING, settling or a programmatic flip sets ANIMATING, and the end of all animations or a
     * settle with no motion sets IDLE.
     */
    enum class FlipState {
        FLIPPING, //view is actively flipping due to finger input
        ANIMATING, // a page is interpolating to its final state
        IDLE // no pages are in motion
    }

    /**
     * Both constructors run init, so the touch thresholds come from ViewConfiguration before any
     * event arrives.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Listener for when an error occurs in this view.
     * For example, when no page is fully visible while updating the drawing order
     */
    var exceptionOccured: ((e: Exception) -> Unit)? = null

    /**
     * The start listener is called only while the start overflip page is the current page. The end
     * listener is called only while the current page is paired to the end overflip page.
     */
    private var overFlipStartListener: OverFlipListener? = null
    private var overFlipEndListener: OverFlipListener? = null
    /**
     * Null whenever the view is detached; callers then skip recording movements, and
     * currentVelocity returns 0.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Coordinates of the last ACTION_DOWN; the drag direction and the slop check are measured from
     * this point.
     */
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()
    /**
     * Anchor of the current drag for computeTouchAngle. It is reset whenever the angle is clamped,
     * so reversing direction responds without dead travel.
     */
    private var touchX: Float = 0.toFloat()
    private var touchY: Float = 0.toFloat()
    /** Whether we're flipping forward or backward  */
    private var flipForward: Boolean = false
    /**
     * Set once a move has passed the slop along the flip axis; onTouchEvent turns pages only while
     * it is true.
     */
    private var dragging: Boolean = false
    /**
     * Flip angle of the current page when the drag began or was last re-anchored;
     * computeTouchAngle returns angles relative to it.
     */
    private var startAngle: Float = 0.toFloat()
    /**
     * Set by settleFlip so that the rest of a released gesture is ignored; the next ACTION_DOWN
     * clears it.
     */
    private var touchLocked: Boolean = false

    /**
     * Listeners run only when the state actually changes, so assigning the same state again stays
     * silent.
     */
    var flipState: FlipState = FlipState.IDLE
        set(value) {
            if (field != value) {
                val oldState = field
                field = value
                FlipProgressEvents.onFlipStateChanged(this, oldState, value)
                for (listener in onFlipStateListeners) {
                    listener.invoke(value)
                }
            }
        }

    /**
     * The adapter for this view that creates and returns screens/pages
     **/
    var flipAdapter: FlipAdapter? = null

    /**
     * Is this view currently active, i.e. responsive and ready for user input?
     */
    private var active: Boolean = false

    /**
     * Whether the parent is kept from intercepting touches once the first page has been left
     */
    var blockParentTouchesAfterFirstPage: Boolean = false

    /** [ViewConfiguration.getScaledMinimumFlingVelocity]  */
    private var minFlingVelocity: Int = 0

    /** Velocity above which a touch flip is settled immediately  */
    private var maxFlingVelocity: Int = 0
    /**
     * Wrappers for the optional overflip views. They are children like any page, but findWrapper
     * never matches them to an adapter item.
     */
    private var startOverFlipPage: FlipPageView? = null
    private var endOverFlipPage: FlipPageView? = null

    /**
     * Touch/View handling
     */
    private var touchSlop: Float = 0.toFloat()

    /**
     * Shared by every page animator and attached in addView. When one animator ends outside a
     * drag, the state goes IDLE and distant pages are recycled, but only if no other page animator
     * is still running.
     */
    private val animationEndListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // During a drag the finger owns the state, so an animator that ends then, for instance
            // one cancelled when a drag grabs its page, must not reset it.
            if (flipState != FlipState.FLIPPING) {
                for (i in 0..childCount - 1) {
                    // The cast holds because children enter only through addView(View, Boolean)
                    // and the overflip setters; every other add overload throws.
                    val wrapper = getChildAt(i) as FlipPageView
                    if (wrapper.animator == animation) {
                        continue
                    }
                    if (!wrapper.animator.isRunning) {
                        continue
                    }

                    //Another animator is running
                    return
                }

                //No animators are running
                flipState = FlipState.IDLE
                recycleDistantPages()
            }
        }
    }

    /**
     * Pushes the new axis to every existing wrapper; wrappers created later copy it in
     * createPageAt and in the overflip setters.
     */
    var orientation: Orientation = Orientation.VERTICAL
        set(orientation) {
            field = orientation
            for (i in 0..childCount - 1) {
                (getChildAt(i) as FlipPageView).orientation = orientation
            }

            invalidate()
        }

    /**
     * Number of pages kept loaded on each side of the current page; for example, 1 with
     * currentIndex 5 keeps pages 4, 5 and 6.
     */
    var offscreenPageLimit: Int = 1
        set(value) {
            // Values below 1 throw IllegalArgumentException.
            require(value >= 1) { "OffscreenPageLimit must be at least 1" }
            field = value
            if (flipAdapter != null) {
                currentPageIndex = currentIndex
            }
        }

    /**
     * Listeners for page selection
     */
    private var onPageSelectedListeners: List<(pageIndex: Int, fromUserInteraction: Boolean) -> Unit> = emptyList()
    /**
     * Listeners for page flip state
     */
    private var onFlipStateListeners: List<(flipState: FlipState) -> Unit> = emptyList()

    /**
     * Receive a progress between 0 and 1, with the index being left and the index being
     * approached, from drags, settles and page animations.
     */
    private var onFlipProgressListeners: List<(progress: Float, currentPageIndex: Int, nextPageIndex: Int) -> Unit> = emptyList()

    /** Indicates how many views were added as screens, not counting overflip pages  */
    var pageCount: Int = 0

    /** Currently selected item as supplied by the adapter  */
    var currentItem: Any? = null

    /** Index of the Screen that is currently in the display */
    var currentIndex: Int = 0

    /** Currently selected view  */
    private var currentPage: FlipPageView? = null

    /** Index of the Screen that is currently in the display, setting it jumps there without animation */
    var currentPageIndex: Int
        get() = currentIndex
        set(value) {
            // Captured before the jump so the listeners learn which index was left; they then
            // receive a finished progress of 1.
            val previousIndex = currentIndex
            flipToPage(value, false)
            for (listener in onFlipProgressListeners) {
                listener.invoke(1f, previousIndex, value)
            }
        }

    /**
     * The adapter's view inside the current wrapper, or null when nothing is selected.
     */
    val currentView: View?
        get() = currentPage?.content

    /**
     * Holder used to hold active pages
     */
    var items: SparseArray<Any> = SparseArray()

    /** Child drawing order, see [getChildDrawingOrder]  */
    private val drawingOrder = SparseIntArray()

    /**
     * Wraps a view in a page and adds it to the view hierarchy
     *
     * @param child
     */
    fun addView(child: View, isRecyclable: Boolean) {
        // Each page is wrapped so it can be turned, and its animator reports to
        // animationEndListener so that the view can return to IDLE.
        val page = FlipPageView(child, isRecyclable)
        page.animator.addListener(animationEndListener)
        // Calls the superclass directly, because this class's own overloads that take layout
        // parameters throw.
        super.addView(page, -1, generateDefaultLayoutParams())
    }

    /**
     * Enables custom child ordering, so getChildDrawingOrder decides which page draws on top.
     */
    private fun init() {
        setChildrenDrawingOrderEnabled(true)

        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        touchSlop = configuration.scaledTouchSlop.toFloat()

        // Scales a fixed 3000 by screen density, so a density of 2 gives 6000 pixels per second,
        // the speed above which onTouchEvent settles at once.
        maxFlingVelocity = (resources.displayMetrics.density * 3000).toInt()
    }

    /**
     * Remove all children from this view, unsupported
     */
    override fun removeAllViews(): Nothing {
        // Children must be FlipPageView wrappers tied to adapter items, so bulk and index-based
        // removal is refused.
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Remove all children from this view in layout, unsupported
     */
    override fun removeAllViewsInLayout(): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Add a new view to the view hierarchy, unsupported
     */
    override fun addView(child: View, index: Int): Nothing {
        // Only addView(View) and addView(View, Boolean) may add children, which guarantees that
        // every child is wrapped.
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    /**
     * Add a new view to the view hierarchy, unsupported
     */
    override fun addView(child: View, params: ViewGroup.LayoutParams): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    /**
     * Remove the page holding the given view from the view hierarchy
     */
    override fun removeView(view: View) {
        //Remove wrapper directly, the view itself is a child of the wrapper
        for (i in 0..childCount - 1) {
            val wrapper = getChildAt(i) as FlipPageView
            if (wrapper.content === view) {
                // The animator is cancelled and the content detached from its wrapper before the
                // wrapper leaves; a view that is not found is ignored.
                wrapper.animator.cancel()
                wrapper.removeAllViews()
                super.removeView(wrapper)
                return
            }
        }
    }

    /**
     * Remove a view at a certain index from the view hierarchy, unsupported
     */
    override fun removeViewAt(index: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Remove a view from the view hierarchy, unsupported
     */
    override fun removeViewInLayout(view: View): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Remove views from the view hierarchy, unsupported
     */
    override fun removeViews(start: Int, count: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Remove views from the view hierarchy in layout, unsupported
     */
    override fun removeViewsInLayout(start: Int, count: Int): Nothing {
        throw UnsupportedOperationException("Only removeView(View, boolean) is supported")
    }

    /**
     * Add a view to the view hierarchy, merely sets up the container
     */
    override fun addView(child: View) {
        // Passes true as the isRecyclable flag.
        addView(child, true)
    }

    /**
     * Add a new view to the view hierarchy, unsupported
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    /**
     * Add a new view to the view hierarchy, unsupported
     */
    override fun addView(child: View, width: Int, height: Int): Nothing {
        throw UnsupportedOperationException("Only addView(View, boolean) is supported")
    }

    /**
     * The listener lists are replaced, not mutated, so a loop that is already dispatching keeps
     * its snapshot even if a listener adds or removes another one.
     */
    @Synchronized
    fun addOnFlipProgressListener(onFlipProgressChanged: (progress: Float, currentPageIndex: Int, nextPageIndex: Int) -> Unit) {
        onFlipProgressListeners = onFlipProgressListeners + onFlipProgressChanged
    }

    @Synchronized
    fun removeOnFlipProgressListener(onFlipProgressChanged: (progress: Float, currentPageIndex: Int, nextPageIndex: Int) -> Unit) {
        // Removal matches by equality, so the caller must pass the same lambda instance that was
        // added.
        onFlipProgressListeners = onFlipProgressListeners - onFlipProgressChanged
    }

    @Synchronized
    fun addOnFlipStateListener(onFlipStateChanged: (flipState: FlipState) -> Unit) {
        onFlipStateListeners = onFlipStateListeners + onFlipStateChanged
    }

    @Synchronized
    fun removeOnFlipStateListener(onFlipStateChanged: (flipState: FlipState) -> Unit) {
        onFlipStateListeners = onFlipStateListeners - onFlipStateChanged
    }

    /**
     * Unlike the flip progress and flip state listener methods, these are not synchronized.
     */
    fun addOnPageSelectedListener(onPageSelected: (pageIndex: Int, fromUserInteraction: Boolean) -> Unit) {
        onPageSelectedListeners = onPageSelectedListeners + onPageSelected
    }

    fun removeOnPageSelectedListener(onPageSelected: (pageIndex: Int, fromUserInteraction: Boolean) -> Unit) {
        onPageSelectedListeners = onPageSelectedListeners - onPageSelected
    }

    /**
     * Lets nested scrolling parents ask whether this view can still move along its own axis.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return orientation == Orientation.HORIZONTAL && canFlip(direction)
    }

    override fun canScrollVertically(direction: Int): Boolean {
        return orientation == Orientation.VERTICAL && canFlip(direction)
    }

    /**
     * A negative direction means toward earlier pages and a positive one toward later pages. For
     * example, at index 0 of 3 pages, +1 gives true, while -1 gives true only if the current page
     * reports isFlipping.
     */
    private fun canFlip(direction: Int): Boolean {
        if (direction < 0 && currentIndex > 0) {
            return true
        }
        if (direction > 0 && currentIndex < pageCount - 1) {
            return true
        }
        val page = currentPage
        return page != null && page.isFlipping()
    }

    /**
     * Stores the flag so that selectPage can give a newly selected page the same state, and
     * forwards it to the current page now.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        currentPage?.let {
            ViewUtils.setActive(it, active)
        }
        return active
    }

    /**
     * Maps a drawing position to a child index from the table that updateDrawingOrder builds; a
     * position missing from the table yields child 0.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        return drawingOrder.get(drawingPosition)
    }

    /**
     * Returning true makes the framework briefly delay the pressed state of children, since a
     * touch here may turn into a flip.
     */
    override fun shouldDelayChildPressedState(): Boolean {
        return true
    }

    /**
     * Recycle all pages outside of a certain offset from the currently visible page.
     * Note that On-screen pages are never recycled.
     */
    fun recycleDistantPages() {
        // Walks outward from both edges of the kept window: with index 5, limit 1 and 10 pages, it
        // recycles 3 down to 0 and then 7 up to 9.
        val index = currentIndex
        var i = index - offscreenPageLimit - 1
        while (i >= 0) {
            recyclePage(i)
            i--
        }

        i = index + offscreenPageLimit + 1
        val count = pageCount
        while (i < count) {
            recyclePage(i)
            i++
        }
    }

    /**
     * Remove all loaded pages
     */
    private fun detachAllPages() {
        // Without an adapter nothing was loaded, so there is nothing to destroy.
        val adapter = flipAdapter ?: return
        synchronized(this) {
            adapter.startUpdate(this)
            for (i in 0..pageCount - 1) {
                val item = items.get(i)
                if (item != null) {
                    val wrapper = findWrapper(item)
                    if (wrapper != null) {
                        // Each page is deactivated before the adapter destroys its item, and its
                        // index is then dropped from items.
                        ViewUtils.setActive(wrapper, false)
                    }
                    adapter.destroyItem(this, i, item)
                    items.remove(i)
                }
            }
            adapter.finishUpdate(this)
        }
    }

    /**
     * Add conditional overflipping effect on the first view
     *
     * @param overFlipStartPage the view to use as an overflip
     * @param listener     listener for overflip related events when the overflip happens, useful for changing edge tint color
     * or for some other application-specific behavior
     */
    fun setOverFlipStartPage(overFlipStartPage: View, listener: OverFlipListener?) {
        // Any previous start overflip wrapper is removed first, so only one exists at a time.
        val previousPage = startOverFlipPage
        if (previousPage != null) {
            super.removeView(previousPage)
        }
        overFlipStartListener = listener

        val wrapper = FlipPageView(overFlipStartPage, true)
        wrapper.orientation = orientation
        // Starts fully turned away at PI, like the pages before the current one.
        wrapper.flipAngle = PI
        startOverFlipPage = wrapper

        super.addView(wrapper, -1, generateDefaultLayoutParams())

        //Pair start overflip with the first page
        val firstItem = items.get(0)
        if (firstItem != null) {
            // The start page points forward to the first loaded page, just as each page points to
            // its successor.
            startOverFlipPage?.pairedPage = findWrapper(firstItem)
        }
        updateDrawingOrder()
    }

    /**
     * Add conditional overflipping effect on the last view
     *
     * @param overFlipEndPage the view to use as an overflip
     * @param listener     listener for overflip related events
     */
    fun setOverFlipEndPage(overFlipEndPage: View, listener: OverFlipListener?) {
        val previousPage = endOverFlipPage
        if (previousPage != null) {
            super.removeView(previousPage)
        }
        overFlipEndListener = listener

        val wrapper = FlipPageView(overFlipEndPage, true)
        wrapper.orientation = orientation
        // Starts with startAngle 0, like the pages after the current one.
        wrapper.startAngle = 0f
        endOverFlipPage = wrapper

        super.addView(wrapper, -1, generateDefaultLayoutParams())

        //Pair end overflip with the last page
        val item = items.get(pageCount - 1)
        if (item != null) {
            // The last loaded page points to the end overflip page; if the last page is not loaded
            // yet, createPageAt makes this link when it loads.
            findWrapper(item)?.pairedPage = endOverFlipPage
        }
        updateDrawingOrder()
    }

    /**
     * Pages that are not loaded are silently skipped.
     */
    private fun setPageEndAngle(page: Int, angle: Float) {
        val item = items.get(page) ?: return

        val wrapper = findWrapper(item)
        wrapper?.endAngle = angle
    }

    /**
     * The one place where currentIndex, currentItem and currentPage change together. Callers
     * normally wrap it in the adapter's startUpdate and finishUpdate calls.
     */
    @Synchronized
    private fun selectPage(position: Int, fromUserInteraction: Boolean) {
        val previousPage = currentPage
        // Compared before currentIndex is overwritten, so the selection listeners fire only on an
        // actual change.
        val isPageChanged = position != currentIndex
        currentIndex = position

        // POSITION_NONE (-2) clears everything. POSITION_UNCHANGED (-1) stands for the start
        // overflip page, which a backward drag from index 0 reaches through currentIndex - 1.
        if (position != POSITION_NONE) {
            if (position != POSITION_UNCHANGED) {
                // Loads the page if needed, so an unloaded index can be selected; an out-of-range
                // index throws from createPageAt.
                currentItem = createPageAt(position)
                currentPage = findWrapper(currentItem)
                currentItem?.let {
                    flipAdapter?.setPrimaryItem(this, position, it)
                }
                updateDrawingOrder()

                if (isPageChanged) {
                    //Only notify if the selected page has been changed
                    for (listener in onPageSelectedListeners) {
                        listener.invoke(position, fromUserInteraction)
                    }
                }
            } else {
                //The start overflip page becomes the current page
                val startOverFlip = startOverFlipPage
                currentItem = startOverFlip
                currentPage = startOverFlip
                updateDrawingOrder()
            }
        } else {
            // Destroys every loaded item through the adapter before clearing the selection.
            detachAllPages()
            currentItem = null
            currentPage = null
            updateDrawingOrder()
        }

        val currentPage = this.currentPage
        // Only when the wrapper has changed does the new one get the view's active state and the
        // old one get deactivated.
        if (previousPage !== currentPage) {
            ViewUtils.setActive(currentPage, active)
            ViewUtils.setActive(previousPage, false)
        }
    }

    /**
     * A page counts as fully visible when it is turned no more than half way and its startAngle is
     * at least HALF_PI; the first such index wins.
     */
    private fun getFullyVisibleIndex(): Int {
        for (i in 0..pageCount - 1) {
            val item = items.get(i) ?: continue

            val wrapper = findWrapper(item) ?: continue

            if (wrapper.flipAngle <= HALF_PI && wrapper.startAngle >= HALF_PI) {
                return i
            }
        }
        val exception = IllegalStateException("There was no full visible page in $pageCount pages")
        // Reported through exceptionOccured instead of being thrown, with the current index as the
        // fallback.
        exceptionOccured?.invoke(exception)
        return currentIndex
    }

    /**
     * Returns the start delay for the next page, 30 ms later, so the pages of a multi-page flip
     * fall one after another; a missing wrapper returns 0.
     */
    private fun startPageAnimation(finalIndex: Int, delay: Long, endAngleDestination: Float, pageIndex: Int): Long {
        val wrapper = findWrapper(items.get(pageIndex)) ?: return 0

        val animator = wrapper.animator
        // Each page turns for 600 ms from its present angle toward the given angle.
        animator.startDelay = delay
        animator.setDuration(600L)
        animator.setFloatValues(endAngleDestination)
        addProgressListener(false, animator, onFlipProgressListeners, pageIndex)
        animator.start()
        val nextDelay = delay + 30

        // Only the target page's animation recycles pages when it ends, and this one-shot listener
        // removes itself.
        if (pageIndex == finalIndex) {
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    animator.removeListener(this)
                    recycleDistantPages()
                }
            })
        }

        return nextDelay
    }

    /**
     * Compute angle from the coordinates of the event
     *
     * @param event a [MotionEvent]
     * @return the angle behind the event, relative to the angle at the start of the flip
     */
    private fun computeTouchAngle(event: MotionEvent): Float {
        // Turns drag distance along the flip axis into a rotation, using acos of a value that
        // falls from 1 to -1 as the drag grows.
        val vertical = orientation == Orientation.VERTICAL
        val axis = if (vertical) event.y else event.x
        val touchPosition = if (vertical) touchY else touchX
        val pivot = (if (vertical) height else width) / 2

        val delta = axis - touchPosition
        val absDelta = Math.abs(delta)

        // prevent crazy folding when the finger is too close to the edge
        val absMargin = (pivot / 2).toFloat()
        // At least 30 percent of the axis length is used as the margin, so a drag that starts near
        // an edge does not turn the page at full speed.
        val relativeThreshold = (if (vertical) height else width) * 0.3f
        var adjustedMargin = absMargin.toDouble()
        // When the finger moves toward the pivot from the far side, the margin becomes the
        // distance from the anchor to the pivot.
        if (delta < 0 && touchPosition > pivot) {
            adjustedMargin = (touchPosition - pivot).toDouble()
        }

        if (delta > 0 && touchPosition < pivot) {
            adjustedMargin = (pivot - touchPosition).toDouble()
        }
        // With height 1000 (pivot 500), anchor 300 and finger at 500: delta is 200 and the anchor
        // lies before the pivot, so the margin is 200, raised to the threshold of 300. Then top =
        // 1 - 200/600*2 = 0.333, acos gives 1.231, and the positive delta makes the result
        // startAngle - 1.231.
        var top = (absDelta / (Math.max(adjustedMargin, relativeThreshold.toDouble()) * 2) * -2).toFloat()
        top += 1f
        top = FlipMath.clamp(top, -1f, 1f)

        var rotation = Math.acos(top.toDouble()).toFloat()

        // Moving down or right lowers the angle toward 0; moving up or left raises it toward PI.
        if (delta > 0) {
            rotation *= -1f
        }

        return startAngle + rotation
    }

    /**
     * Update drawing order for better z-indexed views
     */
    fun updateDrawingOrder() {
        // Drawing positions are filled from back to front: overflip pages first, then earlier
        // pages counting up, then later pages counting down, and the fully visible page last so it
        // is on top.
        val currentVisibleIndex = getFullyVisibleIndex()

        drawingOrder.clear()

        var changed = false
        // For example, with pages 1 to 3 loaded, page 2 visible and no overflip pages, positions
        // 0, 1 and 2 map to the children of pages 1, 3 and 2.
        var drawOrderIndex = 0

        // The start overflip page is drawn first so it is at the back
        if (startOverFlipPage != null) {
            val index = indexOfChild(startOverFlipPage)
            if (index != drawingOrder.get(drawOrderIndex)) {
                drawingOrder.put(drawOrderIndex, index)
                changed = true
            }
            drawOrderIndex++
        }

        // The end overflip page comes next
        if (endOverFlipPage != null) {
            val index = indexOfChild(endOverFlipPage)
            if (index != drawingOrder.get(drawOrderIndex)) {
                drawingOrder.put(drawOrderIndex, index)
                changed = true
            }
            drawOrderIndex++
        }

        // Go from the beginning of the book to the visible page (counting up)
        var pageIndex = 0
        while (pageIndex < currentVisibleIndex) {
            // Unloaded indexes are skipped, so gaps in items leave no holes among the drawing
            // positions.
            if (items.get(pageIndex) == null) {
                pageIndex++
                continue
            }

            val index = indexOfChild(findWrapper(items.get(pageIndex)))
            if (index != drawingOrder.get(drawOrderIndex)) {
                drawingOrder.put(drawOrderIndex, index)
                changed = true
            }
            drawOrderIndex++
            pageIndex++
        }

        // Go from the book end to the visible page (counting down)
        pageIndex = pageCount - 1
        while (pageIndex > currentVisibleIndex) {
            if (items.get(pageIndex) == null) {
                pageIndex--
                continue
            }

            val index = indexOfChild(findWrapper(items.get(pageIndex)))
            if (index != drawingOrder.get(drawOrderIndex)) {
                drawingOrder.put(drawOrderIndex, index)
                changed = true
            }
            drawOrderIndex++
            pageIndex--
        }

        // Draw the fully visible page last so it's at the top
        val index = indexOfChild(findWrapper(items.get(currentVisibleIndex)))
        if (index != drawingOrder.get(drawOrderIndex)) {
            drawingOrder.put(drawOrderIndex, index)
            changed = true
        }
        drawOrderIndex++

        var i = drawOrderIndex
        val m = drawingOrder.size()
        while (i < m) {
            drawingOrder.removeAt(i)
            i++
            changed = true
        }

        if (changed) {
            invalidate()
        }
    }

    /**
     * Given an item, find the associated PageView
     *
     * @param item   the item to search for
     * @return the associated PageView in the view hierarchy, null if there is none
     */
    private fun findWrapper(item: Any?): FlipPageView? {
        // Without an adapter no item can be matched, so null is returned.
        val adapter = flipAdapter ?: return null

        if (item != null) {
            for (i in 0..childCount - 1) {
                val wrapper = getChildAt(i)
                // Overflip wrappers hold views the adapter does not know, so they are never
                // matched.
                if (wrapper === startOverFlipPage || wrapper === endOverFlipPage) {
                    continue
                }

                val pageView = wrapper as FlipPageView
                val contentView = pageView.content

                // The adapter decides which content view belongs to an item.
                if (contentView != null && adapter.isViewFromObject(contentView, item)) {
                    return pageView
                }
            }
        }

        return null
    }

    /** The adapter position of the loaded page [page], or the current index when it holds no loaded item. */
    fun pageIndexOf(page: FlipPageView): Int {
        for (i in 0 until items.size()) {
            if (findWrapper(items.valueAt(i)) === page) {
                return items.keyAt(i)
            }
        }
        return currentIndex
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Acts on key release, using the D-pad keys along the current orientation; other keys and
        // key presses go to the default dispatch.
        if (event.action == KeyEvent.ACTION_UP) {
            if (orientation == Orientation.VERTICAL) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    flipPrevious()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    flipNext()
                    return true
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    flipPrevious()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    flipNext()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Nothing is intercepted until both an adapter and a current page exist.
        flipAdapter ?: return false

        currentPage ?: return false

        // While disabled, the view claims the gesture so its children get no touches.
        if (!isEnabled) {
            return true
        }
        // A single page with no overflip pages has nothing to turn.
        if (pageCount <= 1 && endOverFlipPage == null && startOverFlipPage == null) {
            return false
        }

        // The view is not stuck only on the first page while idle. Otherwise, with
        // blockParentTouchesAfterFirstPage set, the parent may not intercept, except when a second
        // pointer goes down.
        val isStuck = !(currentIndex <= 0 && flipState == FlipState.IDLE)
        if (blockParentTouchesAfterFirstPage && isStuck && ev.actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
            //Keep the parent from taking over touches once past the first page
            parent.requestDisallowInterceptTouchEvent(true)
        } else {
            parent.requestDisallowInterceptTouchEvent(false)
        }

        // A new gesture clears the lock and the drag flag and records its starting point, without
        // intercepting yet.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            touchLocked = false
            dragging = false

            downX = ev.x
            downY = ev.y

            velocityTracker?.clear()

            return false
        }

        // After settleFlip, the rest of the gesture is ignored.
        if (touchLocked) {
            return false
        }

        val eventAction = ev.action
        when (eventAction) {
            // An up or cancel before dragging started still settles the page, returning it to
            // rest.
            MotionEvent.ACTION_CANCEL -> {
                settleFlip(false)
                return false
            }

            MotionEvent.ACTION_UP -> {
                velocityTracker?.clear()
                settleFlip(false)
                return false
            }
        }

        // Forward means the finger has moved up from the down point, or left when the orientation
        // is horizontal.
        flipForward = when (orientation) {
            Orientation.VERTICAL -> ev.y < downY
            Orientation.HORIZONTAL -> ev.x < downX
        }

        val dx = Math.abs(ev.x - downX)
        val dy = Math.abs(ev.y - downY)

        // Nested scrollables under the finger get priority. The absolute distance is passed as the
        // direction, so only the positive direction is checked.
        val canScroll = canScrollRecursive(currentPage, orientation == Orientation.VERTICAL, if (orientation == Orientation.VERTICAL) dy.toInt() else dx.toInt(), ev.x.toInt(), ev.y.toInt())
        // Only hijack the motion event if no child can scroll and the movement is along the flip axis
        dragging = when (orientation) {
            // A drag needs travel beyond the touch slop and more movement along the flip axis than
            // across it; for example, vertical with dy 20, dx 5 and slop 8 starts a drag.
            Orientation.VERTICAL -> !canScroll && dy > touchSlop && dx < dy
            Orientation.HORIZONTAL -> !canScroll && dx > touchSlop && dy < dx
        }

        if (dragging) {
            flipState = FlipState.FLIPPING

            touchX = ev.x
            touchY = ev.y
            flipForward = when (orientation) {
                Orientation.VERTICAL -> touchY < downY
                Orientation.HORIZONTAL -> touchX < downX
            }
            // Without an overflip page the drag cannot leave the first or last page, so the
            // direction is forced inward.
            if (currentIndex == 0 && startOverFlipPage == null) {
                flipForward = true
            } else if (currentIndex == pageCount - 1 && endOverFlipPage == null) {
                flipForward = false
            }

            flipAdapter?.let { adapter ->
                synchronized(this) {
                    adapter.startUpdate(this)
                    // A backward drag selects the previous page, which lies turned over, and drags
                    // it back; from index 0 this yields POSITION_UNCHANGED, the start overflip
                    // page.
                    if (!flipForward) {
                        selectPage(currentIndex - 1, true)
                        recycleDistantPages()
                        createNearbyPages()
                    } else {
                        recycleDistantPages()
                        createNearbyPages()
                    }
                    adapter.finishUpdate(this)
                }
            }

            // A page that is not yet flipping gets a target end angle for the direction. A page
            // still animating from an earlier flip is stopped, so the finger grabs it where it is.
            currentPage?.let { wrapper ->
                if (!wrapper.pendingFlip) {
                    wrapper.endAngle = if (flipForward) 0f else PI
                    wrapper.pendingFlip = true
                } else {
                    wrapper.animator.cancel()
                }

                // Angles computed later in the drag are relative to this one.
                startAngle = wrapper.flipAngle
            }

            updateDrawingOrder()
        }

        // The movement is recorded even while not intercepting, so the velocity covers the whole
        // gesture.
        velocityTracker?.addMovement(ev)

        return dragging
    }

    /**
     * Decides where the current page comes to rest after a drag: 0 keeps it showing, while PI
     * turns it away and selects the next index.
     */
    private fun settleFlip(isForceFlip: Boolean) {
        // Locks the gesture, so further moves do nothing until the next down.
        touchLocked = true

        val velocity = currentVelocity()
        val absVelocity = Math.abs(currentVelocity())
        val wrapper = currentPage
        val index = currentIndex
        val lastIndex = pageCount - 1

        // On the last page the page always stays, and at POSITION_UNCHANGED (the start overflip
        // page) it always turns back to PI, which then reselects index 0. Otherwise a forced
        // settle faster than the minimum fling stays when the velocity is positive, that is,
        // moving down or right. A slower settle stays if the page is turned less than half way,
        // for example 1.2 against HALF_PI of 1.571.
        val isFlipping = index >= lastIndex ||
                index != POSITION_UNCHANGED && (if (isForceFlip && absVelocity > minFlingVelocity)
                    velocity > 0
                else
                    wrapper != null && wrapper.flipAngle < HALF_PI)

        val finalAngle = if (isFlipping) 0f else PI
        val shouldAnimate = wrapper != null && finalAngle != wrapper.flipAngle

        if (wrapper != null && shouldAnimate) {
            val animator = wrapper.animator

            // Vertical settles take 350 ms and horizontal ones 550 ms.
            animator.setDuration(if (orientation == Orientation.VERTICAL) 350L else 550L)
            animator.startDelay = 0
            animator.setFloatValues(finalAngle)
            // Progress is reported reversed when the page returns to 0.
            addProgressListener(isFlipping, animator, onFlipProgressListeners, currentIndex)
            animator.start()
            flipState = FlipState.ANIMATING
        }

        // Turning the page away hands the selection to the following index, for example from 3 to
        // 4, or from the start overflip page to 0.
        if (!isFlipping) {
            selectPage(currentIndex + 1, true)
        }

        // No animation is needed when the page is already at rest.
        if (!shouldAnimate)
            flipState = FlipState.IDLE
    }

    /**
     * Returns the loaded item at an index, creating it through the adapter when it has no item or
     * no wrapper; indexes outside 0 until pageCount throw.
     */
    private fun createPageAt(itemIndex: Int): Any? {
        val adapter = flipAdapter ?: return null

        if (itemIndex < 0 || itemIndex > pageCount - 1) {
            throw IndexOutOfBoundsException("Invalid index: $itemIndex")
        }

        var item: Any? = items.get(itemIndex)
        if (item == null || findWrapper(item) == null) {
            //No wrapper for item at position, create by calling instantiateItem
            item = adapter.instantiateItem(this, itemIndex)
            items.put(itemIndex, item)
            updateDrawingOrder()

            val newWrapper = findWrapper(item) ?: return null

            newWrapper.orientation = orientation
            // Pages before the current one start turned away at PI; pages after it get startAngle
            // 0.
            if (itemIndex < currentIndex) {
                newWrapper.flipAngle = PI
            } else if (itemIndex > currentIndex) {
                newWrapper.startAngle = 0f
            }

            // Links the chain of pairedPage references around the new page: the previous page
            // points to it, and it points to the next page, whose startAngle copies the new page's
            // flipAngle.
            val previousWrapper = findWrapper(items.get(itemIndex - 1))
            if (previousWrapper != null) {
                previousWrapper.pairedPage = newWrapper
            } else if (itemIndex == 0) {
                //If there is no previous wrapper set view as paired to start overflip page
                startOverFlipPage?.pairedPage = newWrapper
            }

            val nextItem = items.get(itemIndex + 1)
            if (nextItem != null) {
                val nextWrapper = findWrapper(nextItem)
                newWrapper.pairedPage = nextWrapper
                if (nextWrapper != null) {
                    nextWrapper.startAngle = newWrapper.flipAngle
                }
            } else if (itemIndex == pageCount - 1) {
                //If there is no next wrapper set view as paired to end overflip page
                val endOverFlip = endOverFlipPage
                if (endOverFlip != null) {
                    newWrapper.pairedPage = endOverFlip
                }
            }
        }

        return item
    }

    /**
     * Sets the flipbook to a specified page
     *
     * @param index    The page to make the current page
     * @param animated True if a flip will occur between pages, false otherwise
     */
    fun flipToPage(index: Int, animated: Boolean) {
        // Out-of-range requests and requests for the current index are ignored.
        if (index < 0 || index >= pageCount) {
            return
        }

        val previousIndex = currentIndex

        if (index == previousIndex) {
            //Currently selected page does not need change
            return
        }

        // Without animation, the selection jumps and the window is reloaded. The end angles of the
        // pages between the old and new index are then set, and the new current page gets 0.
        if (!animated) {
            val adapter = flipAdapter ?: return

            synchronized(this) {
                adapter.startUpdate(this)

                selectPage(index, false)
                recycleDistantPages()
                createNearbyPages()

                if (previousIndex < index) {
                    for (i in previousIndex..index - 1) {
                        setPageEndAngle(i, PI)
                    }
                } else {
                    var i = previousIndex
                    while (i >= index + 1) {
                        setPageEndAngle(i, 0f)
                        i--
                    }
                }

                currentPage?.endAngle = 0f

                adapter.finishUpdate(this)
            }

            return
        }

        val adapter = flipAdapter ?: return
        synchronized(this) {
            adapter.startUpdate(this)

            // An animated flip turns only the first four pages of the range plus the endpoints,
            // each paired to the next page in the list so that the turning stack stays linked.
            val isForward = index > currentIndex
            var startDelay: Long = 0
            val pages = ArrayList<Int>(3)

            // Select the pages between the current index and the target index to be animated
            val pivot = Math.min(currentIndex, index)
            val limit = Math.max(currentIndex, index)

            createPageAt(index)
            for (i in pivot..limit) {
                // From 2 to 8: indexes 2 to 5 enter while the list is short, 6 and 7 are skipped,
                // and 8 enters as the target. Dropping the last entry leaves 2, 3, 4 and 5, which
                // animate to PI at delays of 0, 30, 60 and 90 ms.
                if (pages.size - 1 < 3 || i == index || i == currentIndex) {
                    val wrapper = findWrapper(items.get(i)) ?: continue

                    // Each chosen page is paired with the previously chosen one, skipping over the
                    // pages left out.
                    if (!pages.isEmpty()) {
                        val previousPage = pages[pages.size - 1]
                        findWrapper(items.get(previousPage))?.pairedPage = wrapper
                    }
                    pages.add(i)
                }
            }

            // Making sure the selected page never animates
            pages.removeAt(pages.size - 1)

            // A backward flip animates from the highest index down toward the target, and toward
            // angle 0.
            if (!isForward) {
                // This has to play from the end
                pages.reverse()
            }
            val finalAngle = if (isForward) PI else 0f
            for (i in pages) {
                startDelay = startPageAnimation(index, startDelay, finalAngle, i)
            }

            // The selection changes right after the animations start, so listeners hear of the new
            // page at once.
            selectPage(index, true)

            flipState = FlipState.ANIMATING

            adapter.finishUpdate(this)
        }
    }

    /**
     * Reads the Bundle that onSaveInstanceState writes. The adapter state is restored only when
     * the current adapter has the same class name, and the saved index is applied only if it lies
     * within the page count.
     */
    override fun onRestoreInstanceState(parcelable: Parcelable) {
        val myState = parcelable as Bundle
        super.onRestoreInstanceState(BundleCompat.getParcelable(myState, "super", Parcelable::class.java))

        // Restore the FlipAdapter
        val adapter = flipAdapter
        if (adapter != null) {
            // Restore only if it is the same type of FlipAdapter
            val flipAdapterClass = myState.getString("adapterClass")
            if (adapter.javaClass.name == flipAdapterClass) {
                val adapterState = BundleCompat.getParcelable(myState, "adapter", Parcelable::class.java)
                val classLoader = FlipView::class.java.classLoader
                if (adapterState != null && classLoader != null) {
                    adapter.restoreState(adapterState, classLoader)
                    val position = myState.getInt("currentIndex")
                    if (position >= 0 && position < pageCount) {
                        currentPageIndex = position
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val myState = Bundle()
        // The parent's state is nested under its own key so that it can be handed back on restore.
        myState.putParcelable("super", super.onSaveInstanceState())

        // Save the FlipAdapter
        val adapter = flipAdapter
        if (adapter != null) {
            myState.putParcelable("adapter", adapter.saveState())
            myState.putString("adapterClass", adapter.javaClass.name)
            myState.putInt("currentIndex", currentIndex)
        }

        return myState
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Once a gesture has settled, nothing more is consumed.
        if (touchLocked) {
            return false
        }

        if (!isEnabled) {
            return true
        }

        // Until dragging starts, moves are fed to the intercept logic, and returning true keeps
        // the events coming here.
        if (!dragging) {
            onInterceptTouchEvent(ev)
            return true
        }

        velocityTracker?.addMovement(ev)

        // A fling faster than maxFlingVelocity ends the drag immediately.
        if (Math.abs(currentVelocity()) > maxFlingVelocity) {
            settleFlip(true)
            return false
        }

        val wrapper = currentPage ?: return false

        val eventAction = ev.action
        when (eventAction) {
            MotionEvent.ACTION_CANCEL -> {
                settleFlip(false)
                return false
            }
            MotionEvent.ACTION_UP -> {
                val startOverFlipListener = overFlipStartListener
                val endOverFlipListener = overFlipEndListener
                // The overflip listeners get the release angle measured from the overflip page's
                // resting position.
                if (wrapper === startOverFlipPage && startOverFlipListener != null) {
                    startOverFlipListener.onOverFlipRelease(PI - wrapper.endAngle)
                } else if (wrapper.pairedPage === endOverFlipPage && endOverFlipListener != null) {
                    endOverFlipListener.onOverFlipRelease(wrapper.endAngle)
                }
                settleFlip(true)
                return false
            }
        }

        var angle = computeTouchAngle(ev)
        // Damp the overflip angle logarithmically and limit it
        if (wrapper === startOverFlipPage) {
            // Overflip drags are damped with log1p. At the start page, an angle of 2.0 gives PI -
            // log1p(1.142) = 2.380, the listener gets 0.762, and the result never goes below
            // OVER_FLIP_ANGLE_LIMIT. At the end page, an angle of 1.0 becomes log1p(1.0) = 0.693,
            // capped at the limit.
            angle = Math.max(OVER_FLIP_ANGLE_LIMIT, PI - Math.log1p((PI - angle).toDouble())).toFloat()

            overFlipStartListener?.onOverFlipMove(PI - angle)
        } else if (wrapper.pairedPage === endOverFlipPage) {
            angle = Math.min(OVER_FLIP_ANGLE_LIMIT, Math.log1p(angle.toDouble())).toFloat()

            overFlipEndListener?.onOverFlipMove(angle)
        }

        //Clip angle between 0 and PI
        if (angle < 0 || angle > PI) {
            // When the finger goes past either end, the angle is pinned and the drag re-anchored
            // at the finger, so turning back reacts immediately.
            angle = FlipMath.clamp(angle, 0f, PI)

            startAngle = angle
            touchX = ev.x
            touchY = ev.y
        }

        // Going forward, an angle of 1.571 gives a progress of 0.5 from currentIndex to
        // currentIndex + 1. Going backward, the progress is (PI - angle) / PI with both indexes
        // equal, since the drag has already selected the earlier page.
        for (listener in onFlipProgressListeners) {
            val forward = flipForward
            var nextIndex = currentIndex
            if (forward) {
                nextIndex++
            }
            listener.invoke((if (forward) angle else PI - angle) / PI, currentIndex, nextIndex)
        }

        // The page follows the finger through its endAngle.
        wrapper.endAngle = angle
        return true
    }

    /**
     * Performs an animated flip one page on; does nothing on the last page.
     */
    fun flipNext() {
        if (currentIndex < pageCount - 1) {
            flipToPage(currentIndex + 1, true)
        }
    }

    fun flipPrevious() {
        if (currentIndex > 0) {
            flipToPage(currentIndex - 1, true)
        }
    }

    /**
     * A tracker exists only while the view is attached; detaching recycles it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        velocityTracker = VelocityTracker.obtain()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Recalculates the loaded pages when the adapter data changes
     */
    private val dataObserver: DataSetObserver = object : DataSetObserver() {
        // Rebuilds items from the adapter's positions: items reported as POSITION_NONE are
        // destroyed, and the others move to their new index.
        override fun onChanged() {
            val adapter = flipAdapter ?: return

            synchronized(this@FlipView) {
                // Tell the adapter we are starting
                adapter.startUpdate(this@FlipView)

                val oldPageCount = pageCount
                val newPageCount = adapter.count
                val newItems = SparseArray<Any>()

                // Check old views against adapter, update if positioning or existence has changed
                for (i in 0..oldPageCount - 1) {
                    val item = items.get(i) ?: continue

                    val position = adapter.getItemPosition(item)
                    if (position == POSITION_NONE) {
                        val wrapper = findWrapper(item)
                        if (wrapper != null) {
                            ViewUtils.setActive(wrapper, false)
                        }
                        adapter.destroyItem(this@FlipView, i, item)
                        items.remove(i)
                    } else {
                        newItems.put(if (position == POSITION_UNCHANGED) i else position, item)
                    }
                }

                items = newItems
                pageCount = newPageCount

                val item = currentItem
                // The current item's new position is used when the adapter knows it. Otherwise the
                // old index is kept, clamped to the new last page; for example, index 7 with 5
                // pages becomes 4.
                val reselectedPosition = if (item != null) adapter.getItemPosition(item) else POSITION_NONE

                selectPage(
                    if (reselectedPosition == POSITION_NONE || reselectedPosition == POSITION_UNCHANGED)
                        Math.min(currentIndex, pageCount - 1)
                    else
                        reselectedPosition,
                    false
                )
                recycleDistantPages()
                createNearbyPages()

                // Add links between pages
                if (pageCount >= 0) {
                    // Relinks the loaded pages in order, setting pages before the current index to
                    // rest at PI and the rest at 0.
                    var previousPage: FlipPageView? = null
                    for (i in 0..pageCount) {
                        val wrapper = findWrapper(items.get(i)) ?: continue
                        if (previousPage != null) {
                            previousPage.pairedPage = wrapper
                        }

                        if (i < currentIndex) {
                            wrapper.endAngle = PI
                        } else {
                            wrapper.endAngle = 0f
                        }
                        previousPage = wrapper
                    }
                }

                // Tell the adapter we are finishing
                adapter.finishUpdate(this@FlipView)
            }
        }

        override fun onInvalidated() {
            // An invalidated data set detaches the adapter entirely.
            setAdapter(null)
        }
    }

    /**
     * Detaches the old adapter first, removing its observer, destroying its pages and clearing the
     * selection. A new adapter that has pages starts on index 0 with its neighbours loaded.
     */
    fun setAdapter(newAdapter: FlipAdapter?) {
        synchronized(this) {
            flipAdapter?.let { previousAdapter ->
                previousAdapter.unregisterDataSetObserver(dataObserver)
                detachAllPages()
                pageCount = 0
                selectPage(POSITION_NONE, false)
            }

            flipAdapter = newAdapter

            if (newAdapter != null) {
                newAdapter.registerDataSetObserver(dataObserver)
                pageCount = newAdapter.count
                if (pageCount > 0) {
                    //Select first page of data
                    synchronized(this) {
                        // The inner lock is on the same monitor, so it is simply re-entered.
                        newAdapter.startUpdate(this)
                        selectPage(0, false)
                        createNearbyPages()
                        newAdapter.finishUpdate(this)
                    }
                }
            }
        }
    }

    /**
     * Returns the velocity along the flip axis in pixels per second, or 0 while detached.
     */
    private fun currentVelocity(): Float {
        val tracker = velocityTracker ?: return 0f
        tracker.computeCurrentVelocity(1000)

        return when (orientation) {
            Orientation.VERTICAL -> tracker.yVelocity
            Orientation.HORIZONTAL -> tracker.xVelocity
        }
    }

    /**
     * Recycle a certain page by removing all references to it.
     *
     * @param index The position index of the page to be recycled
     */
    @Synchronized
    private fun recyclePage(index: Int) {
        // Pages inside the kept window around currentIndex are never destroyed, even when
        // requested.
        val center = currentIndex
        val start = center - offscreenPageLimit
        val end = center + offscreenPageLimit

        // Avoid recycling page if it is within the window to be kept alive.
        if (index >= start && index <= end) {
            return
        }

        val item = items.get(index) ?: return

        val wrapper = findWrapper(item) ?: return

        // A page that is still animating is kept; animationEndListener recycles again once all
        // animations stop.
        if (wrapper.animator.isRunning) {
            //Still running animation currently
            return
        }

        // Breaks the link pointing at this page, whether it comes from the start overflip page or
        // from the previous page.
        val overFlipStart = startOverFlipPage
        if (overFlipStart != null && overFlipStart.pairedPage === wrapper) {
            overFlipStart.pairedPage = null
        } else {
            val previousItem = items.get(index - 1)
            if (previousItem != null) {
                findWrapper(previousItem)?.pairedPage = null
            }
        }

        // The page is deactivated before the adapter destroys its item.
        ViewUtils.setActive(wrapper, false)
        flipAdapter?.destroyItem(this, index, item)
        items.remove(index)

        updateDrawingOrder()
    }

    /**
     * Creates the pages within the offscreen page limit around the current page
     */
    fun createNearbyPages() {
        // Loads every valid index in the window around currentIndex; pages that are already loaded
        // are reused by createPageAt.
        val firstPageIndex = currentIndex - offscreenPageLimit
        val lastPageIndex = currentIndex + offscreenPageLimit

        for (i in firstPageIndex..lastPageIndex) {
            if (i < 0 || i >= pageCount) {
                continue
            }

            createPageAt(i)
        }
    }

    companion object {
        /**
         * Both values lie outside the valid index range; a currentIndex of -1 means the start
         * overflip page is current.
         */
        private const val POSITION_UNCHANGED = -1
        private const val POSITION_NONE = -2
        /**
         * Float approximations of PI and PI / 2, used for all flip angles.
         */
        private const val PI = 3.1415927f
        private const val HALF_PI = 1.5707964f
        /**
         * Bound for damped overflip angles in onTouchEvent.
         */
        private const val OVER_FLIP_ANGLE_LIMIT = 1.3962634404500325

        /**
         * Checks whether the view or any child view under the touch point can scroll in the given direction.
         *
         * @param view the View whose scroll should be checked
         * @param checkV whether to check vertically, as opposed to horizontally
         * @param dx the direction passed to the scroll check
         * @param x the x coordinate of the touch event
         * @param y the y coordinate of the touch event
         * @return whether the view or any child view can scroll in that direction
         */
        private fun canScrollRecursive(view: View?, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
            // Hit-tests children from last to first, mapping the touch point into each child's
            // coordinates with the parent's scroll offset; for x 100, scrollX 20 and child.left
            // 50, the child sees x 70.
            if (view == null) {
                return false
            }
            if (view is ViewGroup) {
                val scrollX = view.scrollX
                val scrollY = view.scrollY
                for (i in view.childCount - 1 downTo 0) {
                    val child = view.getChildAt(i)
                    if (x + scrollX >= child.left
                        && x + scrollX < child.right
                        && y + scrollY >= child.top
                        && y + scrollY < child.bottom) {
                        if (canScrollRecursive(child, checkV,
                                dx,
                                x + scrollX - child.left,
                                y + scrollY - child.top)) {
                            return true
                        }
                    }
                }
            }
            // Falls back to the view's own ability to scroll along the chosen axis.
            return if (checkV) view.canScrollVertically(dx) else view.canScrollHorizontally(dx)
        }

        /**
         * Reports the animated flip progress of a page to the progress listeners
         */
        private fun addProgressListener(
            isReversed: Boolean,
            animator: ObjectAnimator,
            progressListeners: List<(progress: Float, currentPageIndex: Int, nextPageIndex: Int) -> Unit>,
            pageIndex: Int
        ) {
            // Animators are reused, so earlier update listeners are dropped before a new one is
            // attached for this page.
            animator.removeAllUpdateListeners()
            if (!progressListeners.isEmpty()) {
                val nextPageIndex = if (isReversed) pageIndex else pageIndex + 1
                animator.addUpdateListener { animation ->
                    val progress = animation.animatedValue as Float / PI
                    for (listener in progressListeners) {
                        listener.invoke(if (isReversed) 1 - progress else progress, pageIndex, nextPageIndex)
                    }
                }
            }
        }
    }

}
