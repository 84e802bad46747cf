/*
 * Shows one feed item's view with a horizontally scrolling row of its similar stories underneath.
 * setChildView adds the main item view, bind gives the row a fresh adapter, onMeasure gives the
 * row its own height and the child exactly what remains, and onLayout stacks the child over the
 * row. onLayout also records the row's top and left edges, which onInterceptTouchEvent uses to
 * leave touches there to the row instead of intercepting them.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import flipboard.core.R
import flipboard.gui.MarginLayout
import flipboard.gui.bindView
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

import toolbox.getActionTracker

import tracking.TrackableView

class RoundUpItemView(context: Context) : MarginLayout(context), ItemView, TrackableView {

    private val recyclerView by bindView<RecyclerView>(R.id.similar_items_recycler_view)

    /**
     * Both are written by onLayout and read by onInterceptTouchEvent; they stay 0 until the first
     * layout.
     */
    private var recyclerTop: Int = 0
    private var lastLeft: Int = 0
    lateinit var feedItem: FeedItem
    private var childViewHolder: FeedItemView? = null
    var sectionViewUsageTracker: SectionTracker? = null
    var adapter: SimilarStoriesAdapter? = null
    lateinit var section: Section

    override fun getItem(): FeedItem = feedItem

    override fun getView(): RoundUpItemView = this

    override fun isFullWidth(): Boolean = false

    /**
     * Adds spacing on both sides of each item, so neighbouring items end up two spacings apart.
     */
    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = spacing
            outRect.right = spacing
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    /**
     * The scroll offset is ignored and false is returned.
     */
    override fun setTopOffset(scrollOffset: Int): Boolean {
        return false
    }

    /**
     * Starts or stops the action tracker found for this view, returning the flag unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            getActionTracker(this).start(false, false)
        } else {
            getActionTracker(this).stop()
        }
        return active
    }

    override fun bind(sourceSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        val context = context
        val similarItems = feedItem.getSimilarItems()
        // A null similar-item list becomes an empty one, so the adapter always gets a list.
        val list: List<FeedItem> = similarItems ?: emptyList()

        // A new adapter and layout manager are created on every bind.
        adapter = SimilarStoriesAdapter(context, section, list)
        recyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        // Rebinding reuses the RecyclerView, so the decoration is added only once; otherwise each
        // bind would widen the gaps again.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SpacingItemDecoration(space))
        }
        recyclerView.setAdapter(adapter)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events at or right of lastLeft and at or below recyclerTop are not
        // intercepted, so the row's children can handle them; all other events go to the default
        // handling.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= lastLeft && ev.y >= recyclerTop) {
            return false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= lastLeft && ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val vis = MarginLayout
        val paddingLeft = paddingLeft
        val viewWidth = right - left - paddingRight

        val bottomOffset = vis.layoutAtTop(childViewHolder?.view, paddingTop, paddingLeft, viewWidth, Gravity.CENTER)
        vis.layoutAtTop(recyclerView, bottomOffset, paddingLeft, viewWidth, Gravity.CENTER)

        // Derived from the bottom edge minus the row's measured height, for the touch check above.
        recyclerTop = bottom - recyclerView.getMeasuredHeight()
        lastLeft = left
    }

    override fun onMeasure(width: Int, height: Int) {
        val widthSize = View.MeasureSpec.getSize(width)
        val heightSize = View.MeasureSpec.getSize(height)
        var remainingHeight = heightSize
        val vis = MarginLayout

        // Takes the full sizes from both specs, whatever their modes.
        this.setMeasuredDimension(widthSize, heightSize)
        // First measure the recyclerview
        measureView(recyclerView, width, height)
        remainingHeight -= vis.outerHeight(recyclerView)
        // The remaining height goes to the child view
        measureView(childViewHolder?.view,
                View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(remainingHeight, View.MeasureSpec.EXACTLY))
    }

    /**
     * Stores the child for measure and layout, and adds its view to this layout.
     */
    fun setChildView(childViewHolder: FeedItemView) {
        this.childViewHolder = childViewHolder
        addView(childViewHolder.view)
    }
}
