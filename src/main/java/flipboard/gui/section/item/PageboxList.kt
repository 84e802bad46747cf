package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import feed.cards.FranchiseCarouselViewHolder
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/**
 * A pagebox (a group of sections the server suggests, such as topics or magazines to follow) shown
 * as a vertical list of section cards with follow buttons. [PageboxGrid] and
 * [PageboxPaginatedCarousel] lay out the same cards as a grid or a paged carousel.
 */
open class PageboxList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxView {

    private val titleView = TextView(context)
    protected val listView = RecyclerView(context)
    private val adapter = PageboxAdapter()
    private var section: Section? = null
    private var sidebarGroup: SidebarGroup? = null

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        titleView.setPadding(padding, padding, padding, padding / 2)
        titleView.setTextAppearance(R.style.Flipboard_Content_StoryHeading_Small)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        listView.layoutManager = createLayoutManager()
        listView.adapter = adapter
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** How the cards are laid out. */
    protected open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    /** Whether the cards are square (grid) or tall (list, carousel). */
    protected open val squareCards: Boolean = false

    override fun setPagebox(sidebarGroup: SidebarGroup?) {
        this.sidebarGroup = sidebarGroup
        titleView.text = sidebarGroup?.title
        titleView.visibility = if (sidebarGroup?.title.isNullOrBlank()) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem? = null

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = true

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.section = section
        adapter.notifyDataSetChanged()
    }

    private inner class PageboxAdapter : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {
        private val items: List<FeedItem>
            get() = if (section == null) emptyList() else sidebarGroup?.items.orEmpty()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            FranchiseCarouselViewHolder.create(section!!, parent, !squareCards)

        override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
            val item = items[position]
            holder.bindPageBox(item, item.feedType, squareCards)
        }
    }
}
