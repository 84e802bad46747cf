/*
 * The list of the board creation page: recommended and searched topics to make a board from, under
 * group headers, ending with an entry to find more topics (or create a board of one's own). A tap
 * on any entry but a header goes to the listener set with setOnBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.model.TopicInfo
import java.util.Locale

class BoardsRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /** A group header (for you, popular, related); [isRelated] for the header of related search results. */
    class HeaderInfo(title: String?, val isRelated: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /** The last entry: find more topics, create a board, or "no results"; shown in [textColorAttr]. */
    class CustomBoardInfo(title: String?, @AttrRes val textColorAttr: Int = R.attr.textTertiary) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /** A topic found by a search; [isRelated] when it comes after the "related" header. */
    class SearchResultTopicInfo(val isRelated: Boolean) : TopicInfo()

    private var boards: List<TopicInfo> = emptyList()
    private var onBoardClick: ((TopicInfo) -> Unit)? = null
    private val boardsAdapter = BoardsAdapter()

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = boardsAdapter
    }

    fun setOnBoardClick(listener: (TopicInfo) -> Unit) {
        onBoardClick = listener
    }

    fun setBoards(newBoards: List<TopicInfo>) {
        boards = newBoards
        boardsAdapter.notifyDataSetChanged()
    }

    private inner class BoardsAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = boards.size

        override fun getItemViewType(position: Int): Int = if (boards[position] is HeaderInfo) TYPE_HEADER else TYPE_BOARD

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = if (viewType == TYPE_HEADER) R.layout.boards_list_header else R.layout.boards_list_item
            return BoardViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder as BoardViewHolder).bind(boards[position])
        }
    }

    private inner class BoardViewHolder(itemView: View) : ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.boards_list_title)

        fun bind(board: TopicInfo) {
            val title = board.title.orEmpty()
            when (board) {
                is HeaderInfo -> {
                    titleView.text = title.uppercase(Locale.getDefault())
                    itemView.setOnClickListener(null)
                    itemView.isClickable = false
                }
                is CustomBoardInfo -> {
                    titleView.text = title.uppercase(Locale.getDefault())
                    titleView.setTextColor(AndroidUtils.getColorFromAttr(context, board.textColorAttr))
                    itemView.setOnClickListener { onBoardClick?.invoke(board) }
                }
                else -> {
                    titleView.text = title.uppercase(Locale.getDefault())
                    titleView.setTextColor(AndroidUtils.getColorFromAttr(context, R.attr.textPrimary))
                    itemView.setOnClickListener { onBoardClick?.invoke(board) }
                }
            }
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_BOARD = 1
    }
}
