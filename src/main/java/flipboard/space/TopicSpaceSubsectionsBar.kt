/*
 * Shows a horizontal, scrollable row of subsection titles for a topic space, with one marked as
 * selected. bindSubsections hands the list, selection and callback to a SubsectionAdapter and
 * restores a saved scroll position; onDetachedFromWindow writes the position back into that same
 * state object, so a caller that keeps it and passes it to the next bind returns to the same
 * place. SpacingDecoration reads the adapter's list to pad only the first and last titles, and
 * setSubsectionBarVisible hides or shows the whole bar.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.space.TopicSpacePage.ParcelableState
import app.util2.resolveThemeColor

class TopicSpaceSubsectionsBar : ConstraintLayout {

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    private lateinit var adapter: SubsectionAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewDivider : View
    /**
     * Holds the state object from the last bind; it is only written to, never read back here
     * except on detach.
     */
    private var pendingState: ParcelableState? = null
    /**
     * Mirrors the bar's visibility as last set through setSubsectionBarVisible; visibility changes
     * made any other way are not tracked.
     */
    private var barVisible = true;

    val isBarVisible:Boolean get() =barVisible

    /**
     * Both constructors call this, so every lateinit field is set before any other method can run.
     */
    private fun setup() {
        LayoutInflater.from(context).inflate(R.layout.topic_space_subsections_bar, this)
        setBackgroundColor(context.resolveThemeColor(R.attr.backgroundDefault))

        adapter = SubsectionAdapter()
        recyclerViewDivider = findViewById<View>(R.id.topic_space_subsections_bar_recyclerview_div);
        recyclerView = findViewById<RecyclerView>(R.id.topic_space_subsections_bar_recyclerview)
            .apply {
                adapter = this@TopicSpaceSubsectionsBar.adapter
                // The decoration keeps a reference to this bar so it can read the adapter's
                // current list on every layout pass.
                addItemDecoration(SpacingDecoration(this, this@TopicSpaceSubsectionsBar))
            }
        barVisible = true;
    }

    fun bindSubsections(subsections: List<ValidSectionLink>, selectedId: String?, parcelableState: ParcelableState?, onUserSelectedSubsection: (ValidSectionLink) -> Unit) {
        // The selected index is -1 when selectedId is null or matches no subsection, so no title
        // starts out selected.
        val selectedIndex = subsections.indexOfFirst { it.remoteId == selectedId }
        adapter.setSubsections(subsections, selectedIndex, onUserSelectedSubsection)
        pendingState = parcelableState

        // Runs after the adapter has the new list, so the restored position refers to the titles
        // just bound.
        parcelableState?.state?.let { (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(it) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture is reported to the hosting activity; other events and
        // non-Flipboard hosts pass straight through.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) (context as? FlipboardActivity)?.updateTouchState(false, true)
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // Remember the scroll position so it can be restored on the next bind
        pendingState?.state = recyclerView.layoutManager?.onSaveInstanceState()
        super.onDetachedFromWindow()
    }

    fun setShowUnderline(showUnderline: Boolean) {
        adapter.setShowUnderline(showUnderline)
    }

    /**
     * Sets the same value on the list, its divider and the bar itself, and records it for
     * isBarVisible.
     */
    fun setSubsectionBarVisible(visible: Boolean) {
       recyclerView.visibility = if (visible) View.VISIBLE else View.GONE
        recyclerViewDivider.visibility= if(visible) View.VISIBLE else View.GONE
        visibility = if (visible) View.VISIBLE else View.GONE
        barVisible = visible
    }

    // Adds extra space before the first and after the last subsection
    class SpacingDecoration(view: RecyclerView, private val bar: TopicSpaceSubsectionsBar) : RecyclerView.ItemDecoration() {
        /**
         * Half the gap between items; halfSpacing is subtracted from the edge border on the next
         * line.
         */
        private val halfSpacing = view.resources.getDimensionPixelSize(R.dimen.spacing_12) / 2
        /**
         * For example, with a 24 px spacing and a 20 px border, halfSpacing is 12 and edgeSpacing
         * is 8.
         */
        private val edgeSpacing = view.resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside) - halfSpacing
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val pos = parent.getChildAdapterPosition(view)
            // Index 0 is tested first, so a single-item list gets only the left offset, and middle
            // items get none.
            when (pos) {
                0 -> {
                    outRect.set(edgeSpacing, 0, 0, 0)
                }
                bar.adapter.getSubsections().lastIndex -> {
                    outRect.set(0, 0, edgeSpacing, 0)
                }
            }
        }
    }
}
