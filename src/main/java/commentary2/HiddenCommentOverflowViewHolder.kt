/*
 * Shows a row that offers to reveal hidden comments: a fixed message, the number of hidden
 * comments, and a click that hands the bound HiddenCommentOverflow to an optional listener.
 */
package commentary2

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.bindView
import app.comments.HiddenCommentOverflow

class HiddenCommentOverflowViewHolder(  private val overflowListener: HiddenOverflowClickListener?,
                                             itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        @LayoutRes
        val commentLayoutRes = R.layout.commentary_viewholder_comment_overflow
    }

    private val displayMessageTextView by bindView<TextView>(R.id.global_commentary_remainder_display_message)
    private val overflowCountTextView by bindView<TextView>(R.id.global_commentary_comment_overflow_count)

    /**
     * The message never depends on the item, so it is set once when the holder is created rather
     * than on each bind.
     */
    init {
        val item = itemView.context.resources
        displayMessageTextView.text = item.getString(R.string.show_hidden_comments)
    }

    /**
     * bind the hidden comment config item
     */
    fun bind(item: HiddenCommentOverflow) {
        overflowCountTextView.text = item.hiddenCommentsList.size.toString()
        // The listener is replaced on every bind, so a recycled holder reports the item it
        // currently shows.
        itemView.setOnClickListener { view: View ->
            onHiddenOverflowClicked(this, item, view)
        }
    }

    private fun onHiddenOverflowClicked(holder: HiddenCommentOverflowViewHolder, hiddenCommentOverflow: HiddenCommentOverflow, view: View) {
        // With no listener, the click does nothing.
        overflowListener?.onHiddenCommentOverflowClick(hiddenCommentOverflow)
    }

    /**
     * Exposes the on comment overflow click callback to a listener
     */
    interface HiddenOverflowClickListener {
        fun onHiddenCommentOverflowClick(hiddenCommentOverflow: HiddenCommentOverflow)
    }
}
