package commentary2

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

/**
 * @property currentItem the current [CommentaryResult.Item] bound to this view
 */
class CommentOverflowViewHolder(
    private var overflowListener: OverflowClickListener?,
    itemView: View) : RecyclerView.ViewHolder(itemView) {

    var currentItem: CommentaryResult.Item<FeedItem>? = null
        private set
    private val remainderDisplay by bindView<TextView>(R.id.global_commentary_comment_overflow_count)
    val progressBar by bindView<ProgressBar>(R.id.global_commentary_show_more_progress_bar)

    /**
     * Bind the item to the view holder
     */
    fun bind(resultItem: CommentaryResult.Item<FeedItem>, count: Int) {
        currentItem = resultItem
        remainderDisplay.text = count.toString()
        itemView.setOnClickListener { view ->
            onOverflowClicked(this, view)
        }
    }

    private fun onOverflowClicked(commentOverflowViewHolder: CommentOverflowViewHolder, view: View) {
        if (overflowListener != null) {
            overflowListener?.onCommentOverflowClick(commentOverflowViewHolder)
        }
    }

    /**
     * Exposes the on comment overflow click callback to a listener
     */
    interface OverflowClickListener {
        /** Click listener for a given an overflow item */
        fun onCommentOverflowClick(commentOverflowViewHolder: CommentOverflowViewHolder)
    }
}
