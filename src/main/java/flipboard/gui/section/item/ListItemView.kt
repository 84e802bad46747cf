package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A "list" item on a tablet page: the list's title and the titles of the first items it refers
 * to, one per row. The layout item_list_tablet holds the title and the rows' container.
 */
class ListItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {

    private lateinit var titleView: TextView
    private lateinit var rowsView: LinearLayout
    private lateinit var feedItem: FeedItem

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.title)
        rowsView = findViewById(R.id.item_list_rows)
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        item ?: return
        feedItem = item
        titleView.text = item.strippedTitle
        rowsView.removeAllViews()
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        item.referredByItems.orEmpty().take(MAX_ROWS).forEach { listed ->
            rowsView.addView(TextView(context).apply {
                text = listed.strippedTitle
                maxLines = 2
                setPadding(0, padding, 0, padding)
                setTextColor(context.getColor(R.color.text_primary))
            })
        }
    }

    companion object {
        private const val MAX_ROWS = 6
    }
}
