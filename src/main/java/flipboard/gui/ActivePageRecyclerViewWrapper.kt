/*
 * Hosts a RecyclerView inside a SwipeRefreshLayout, tells item views when they become visible or
 * invisible, and reports how much of an ActivePage holder is on screen. Both constructors build
 * the view tree, and the caller must give the RecyclerView a LinearLayoutManager and an adapter
 * before calling init(). init() hooks adapter changes, layout passes, scrolls and child detaches
 * into updateVisibleViews and notifyViewInvisible. The visibleViews set makes item views hear only
 * real visible/invisible transitions. currentPosition stops repeated percentages from reaching
 * onHeaderViewVisibilityChange. setActive switches between measuring percentages and marking
 * everything invisible, and also shows or hides the floating views.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads2.SnackbarHelper
import flipboard.core.R
import viewutil.ViewUtils
import activation.Activatable

/**
 * Wraps a RecyclerView in a SwipeRefreshLayout and:
 * - Shows or hides its floating views (@see flipboard.gui.FloaterManager) along with its active state
 * - Keeps track of the visibility of the view holders inside
 * - Reports how much of an {@link ActivePage} is visible via {@link #onHeaderViewVisibilityChange}
 */
class ActivePageRecyclerViewWrapper : FrameLayout, Activatable {

    /**
     * Only holders that implement this and return true have their percentage sent to
     * onHeaderViewVisibilityChange, and the default means implementing it is enough to opt in.
     */
    interface ActivePage {
        fun isActivePage(): Boolean = true
    }

    /**
     * Visible views whose visibility state is updated when the RecyclerView scrolls,
     * its data changes or its active state changes.
     */
    private val visibleViews = mutableSetOf<RecyclerView.ViewHolder>()

    /**
     * The RecyclerView gets no layout manager or adapter here; the caller must supply both before
     * init(), which checks for them.
     */
    constructor(context: Context) : super(context) {
        swipeRefreshLayout = SwipeRefreshLayout(getContext())
        addView(swipeRefreshLayout)
        val rv = RecyclerView(getContext())
        rv.id = R.id.activepage_wrapper_recyclerview_id
        swipeRefreshLayout.addView(rv)
        recyclerView = rv
        floatingViewCoordinator = FloaterManager(this, rv)
    }

    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {

        swipeRefreshLayout = SwipeRefreshLayout(getContext())
        addView(swipeRefreshLayout)
        val rv = RecyclerView(getContext())
        rv.id = R.id.activepage_wrapper_recyclerview_id
        swipeRefreshLayout.addView(rv)
        recyclerView = rv

        // The FloaterManager must exist before readAttributes runs, because that method writes the
        // offset into it.
        floatingViewCoordinator = FloaterManager(this, rv)
        // Initialize members from the attributes.
        readAttributes(attrs)
    }

    val recyclerView: RecyclerView
    val swipeRefreshLayout: SwipeRefreshLayout
    val floatingViewCoordinator: FloaterManager

    /**
     * Lazy so the cast runs on first use, after the caller has set the layout manager; any manager
     * that is not a LinearLayoutManager fails at that point.
     */
    private val layoutManager by lazy {
        recyclerView.getLayoutManager() as LinearLayoutManager
    }
    /**
     * While false, the checkVisibility=true pass in updateVisibleViews changes nothing.
     */
    private var active = false
    /**
     * Holds the last value reported through onHeaderViewVisibilityChange; starting at 0 means an
     * initial report of 0 is not sent.
     */
    private var currentPosition = 0

    /**
     * Callback reporting how much of an active page is visible, in percent
     */
    var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null

    /**
     * Stays 0 unless the attribute constructor reads a value from XML.
     */
    private var floatingViewTopOffset = 0f

    /**
     * Called after all views have been bound.
     * (The RecyclerView needs a LayoutManager and Adapter before it can be initialised)
     */
    fun init() {
        // The visible range and every later lookup depend on both being set.
        if (recyclerView.getLayoutManager() == null ||
            recyclerView.getAdapter() == null
        ) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }
        /**
         * Listener for Recyclerview data change
         */
        recyclerView.getAdapter()?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            // A full data change marks every visible holder invisible; the global layout listener
            // re-measures them on the next layout pass.
            override fun onChanged() {
                updateVisibleViews(false)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                // Changes that start after the last visible position cannot alter the shown rows,
                // so they are skipped. For example, with rows 3..7 visible, a change at 9 is
                // ignored; with an empty list the range end is -1, so nothing passes.
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeRemoved(fromPosition: Int, itemCount: Int) {
                if (fromPosition < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }
        })
        // Every layout pass re-measures the visible rows, which covers size changes and rows bound
        // after data changes.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
            updateVisibleViews(true)
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only vertical movement changes what is on screen here, so horizontal scrolls are
                // ignored.
                if (dy != 0) {
                    updateVisibleViews(true)
                }
            }
        })

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // A detached row cannot be seen, so it is marked invisible and reported as 0 percent.
            override fun onChildViewDetachedFromWindow(view: View) {
                val viewHolder = recyclerView.getChildViewHolder(view)
                notifyViewInvisible(viewHolder)
                reportPageIndex(viewHolder, 0)
            }

            override fun onChildViewAttachedToWindow(view: View) {
            }
        })
    }

    private val visibleViewsRange: Pair<Int, Int>
        get() {
            // Both are -1 when no item is visible.
            val head = layoutManager.findFirstVisibleItemPosition()
            val rear = layoutManager.findLastVisibleItemPosition()
            return Pair(head, rear)
        }

    private fun reportPageIndex(viewHolder: RecyclerView.ViewHolder, index: Int) {
        if (viewHolder is ActivePage && viewHolder.isActivePage()) {
            // Repeated values are dropped, so 40 then 40 fires once, and a later 0 fires again.
            if (currentPosition != index) {
                currentPosition = index
                onHeaderViewVisibilityChange?.invoke(index)
            }
        }
    }

    /**
     * Mark a view holder invisible and notify its item view
     */
    private fun notifyViewInvisible(viewHolder: RecyclerView.ViewHolder) {
        SnackbarHelper.log("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        // Checking set membership makes the item view hear only the transition, not every pass.
        if (visibleViews.contains(viewHolder)) {
            ViewUtils.notifyVisibilityChanged(viewHolder.itemView, false)
            visibleViews.remove(viewHolder)
        }
    }

    /**
     * Mark a view holder visible and notify its item view
     */
    private fun notifyViewVisible(viewHolder: RecyclerView.ViewHolder) {
        SnackbarHelper.log("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (!visibleViews.contains(viewHolder)) {
            ViewUtils.notifyVisibilityChanged(viewHolder.itemView, true)
            visibleViews.add(viewHolder)
        }
    }

    /**
     * Updates the visibility state of the views in the visible range.
     * @param checkVisibility: when false, every view is marked invisible; when true and active,
     * each view's visible percentage is calculated and reported.
     */
    private fun updateVisibleViews(checkVisibility: Boolean) {
        val (start, end) = visibleViewsRange
        // Skips the empty -1 range that the layout manager returns when it shows nothing.
        if (start != -1 && end != -1 && start <= end) {
            for (i in start..end) {
                // A position in the range may have no laid-out view yet, so it is passed over.
                val view = layoutManager.findViewByPosition(i) ?: continue
                val viewHolder = recyclerView.getChildViewHolder(view)
                // The false path runs for data changes and for setActive(false), and it resets
                // both the holder's state and the reported value.
                if (!checkVisibility) {
                    notifyViewInvisible(viewHolder)
                    reportPageIndex(viewHolder, 0)
                } else {
                    if (active) {
                        val visibleRegion = Rect()
                        view.getLocalVisibleRect(visibleRegion)
                        // Example: a 400px view with a visible rect of top 100 and bottom 400 is
                        // partly visible at the top, so it gets 300*100/400 = 75. A rect of 0..400
                        // counts as fully visible and gets 100.
                        val isPartialTopVisible =
                            visibleRegion.top > 0 && visibleRegion.top < view.getHeight()
                        val isPartialBottomVisible =
                            visibleRegion.bottom in 1 until view.getHeight()
                        val isFullyVisible =
                            visibleRegion.top == 0 && visibleRegion.bottom == view.getHeight()
                        val percentageViewIsVisible =
                            if (isPartialTopVisible || isPartialBottomVisible) {
                                // Integer division truncates, so 3 visible pixels of 400 give 0,
                                // and the row is treated as invisible.
                                visibleRegion.height() * 100 / view.getHeight()
                            } else if (isFullyVisible) {
                                100
                            } else {
                                0
                            }
                        if (percentageViewIsVisible > 0) {
                            notifyViewVisible(viewHolder)
                            reportPageIndex(viewHolder, percentageViewIsVisible)
                        } else {
                            notifyViewInvisible(viewHolder)
                            reportPageIndex(viewHolder, 0)
                        }
                    }
                }
            }
        }
    }

    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = getContext().obtainStyledAttributes(
            attrs,
            R.styleable.ActivePageRecyclerViewWrapper, 0, 0
        )
        // getDimension returns pixels converted from the XML unit, and it falls back to the
        // current 0 when the attribute is absent.
        floatingViewTopOffset = typedArray.getDimension(
            R.styleable.ActivePageRecyclerViewWrapper_floatingViewTopOffset,
            floatingViewTopOffset
        )
        floatingViewCoordinator.offset = floatingViewTopOffset
        // Give back the TypedArray to be reused.
        typedArray.recycle()

    }

    /**
     * Touch events are handed to the floating view coordinator.
     */
    override fun dispatchTouchEvent(ev: MotionEvent) =
        floatingViewCoordinator.onTouchEvent(ev)

    /**
     * True measures the rows and marks them visible; false marks them all invisible and reports 0.
     * Either way the floating views follow, and the method returns the argument it was given.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        updateVisibleViews(active)
        floatingViewCoordinator.setContentVisible(active)
        return active
    }
}
