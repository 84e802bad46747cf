/*
 * Shows a topic-and-magazine picker as a scrolling list whose rows come from a TopicPickerList
 * model built over this view's single adapter. configure must run first: it creates that model and
 * picks a linear layout, or a 2- or 3-span grid in tile mode. Until then every forwarding method
 * does nothing and the adapter reports no rows. The adapter reads getRows() to choose each row's
 * view type and holder. Tapping a topic tag or magazine tile toggles its selection in the model
 * and reports the updated selection map to onSelectedTopicsChangedListener, while a "more" row
 * expands or follows its group.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.TopicsMagazinesGroup
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader
import app.util2.AndroidUtils

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var topicPickerList: TopicPickerList? = null
    /**
     * Filled with the remoteid of every topic bound into a tag row; the set only grows here, and
     * repeat binds of the same topic add nothing new.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * Layout for view type 0 rows, read in onCreateViewHolder; it stays 0 until configure sets it.
     */
    var topicRowLayoutResId: Int = 0
    var onSelectedTopicsChangedListener: SelectedTopicsChangedListener? = null
    private var tileMode: Boolean = false
    /**
     * The same adapter instance is handed to TopicPickerList and attached to this view, so both
     * work on one adapter.
     */
    private val topicAdapter = TopicAdapter()
    /**
     * Kept apart from the normal View touch listener; see dispatchTouchEvent.
     */
    private var touchListener: View.OnTouchListener? = null

    init {
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Returns null and does nothing before configure has created the model.
     */
    fun resetTopicPicker() = topicPickerList?.hideAll()

    /**
     * Configure the TopicPickerCloud with appropriate setup for a responsive layout.
     *
     * @param topicRowLayoutResId  Layout used for a "topic tag row"
     */
    fun configure(maxTopicRowWidth: Int,
                  maxWidth: Int,
                  topicRowLayoutResId: Int,
                  topicTagViewLayoutResId: Int,
                  selectedTopicsHeaderTitle: Int?,
                  selectedMagazineHeaderTitle: Int?,
                  tileMode: Boolean) {
        // Stored before the adapter is attached, because creating type 0 holders reads this field.
        this.topicRowLayoutResId = topicRowLayoutResId
        topicPickerList = TopicPickerList(topicAdapter,
                maxTopicRowWidth,
                topicRowLayoutResId,
                topicTagViewLayoutResId,
                selectedTopicsHeaderTitle?.let { context.getString(it) },
                selectedMagazineHeaderTitle?.let { context.getString(it) })

        this.tileMode = tileMode

        val spanSize = context.resources.getDimensionPixelSize(R.dimen.personalize_for_you_magazine_tile_size)
        // Example: with a 100px tile size, a maxWidth of 280 is below 300 and gives 2 spans, while
        // 300 or more gives 3.
        val spanCount = if (maxWidth < spanSize * 3) {
            2
        } else {
            3
        }

        val layoutManager = if (tileMode) {
            GridLayoutManager(context, spanCount).apply {
                setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Magazine tiles (view type 2) take a single span, every other row spans the full width
                        return if (adapter?.getItemViewType(position) == 2) {
                            1
                        } else {
                            spanCount
                        }
                    }
                })
            }
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        // The span lookup asks the adapter for view types; before the adapter below is attached it
        // gets null, so every row spans the full width.
        this.layoutManager = layoutManager

        this.adapter = topicAdapter
    }

    /**
     * Topics whose title is null or blank are dropped before reaching the model, e.g. titles
     * "Art", "" and "  " leave only "Art"; magazines are passed unfiltered.
     */
    fun setTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>) = topicPickerList?.setTopicsAndMagazines(topics.filter { it.title?.isNotBlank() == true }, magazines)

    fun addTopicPickerGroup(topicPickerGroup: TopicsMagazinesGroup) = topicPickerList?.addGroup(topicPickerGroup)

    /**
     * Rebinds every visible row, since no range of changes is given.
     */
    fun refreshAdapter() = adapter?.notifyDataSetChanged()

    fun clearTopics() {
        // Pending selections are committed in the model before the list jumps back to the top.
        topicPickerList?.commitPendingSelection()
        scrollToPosition(0)
    }

    fun showSearchResults(searchResults: List<TopicInfo>, searchQuery: String?, selectedTabTitle: String?) {
        topicPickerList?.showSearchResults(searchResults, searchQuery, selectedTabTitle)
        scrollToPosition(0)
    }

    fun setMagazines(magazines: List<TopicInfo>) = topicPickerList?.updateMagazines(magazines)

    /**
     * Pass all incoming touches up to the touch listener before dispatching them as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener's return value is ignored, so it can watch every event but never consumes
        // one; the view still handles each event as usual.
        touchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    // The listener is only notified from dispatchTouchEvent; it is not registered on the view itself
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        touchListener = onTouchListener
    }

    fun setTabDisplayMode(mode: TopicPickerList.ListMode) {
        // Any other mode leaves the model unchanged, but the list still scrolls to the top.
        when (mode) {
            TopicPickerList.ListMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            TopicPickerList.ListMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            else -> {
            }
        }
        scrollToPosition(0)
    }

    /**
     * The tapped view's tag is the TopicInfo set in TopicRowViewHolder.bind. The model's toggle
     * returns the new state, which is written to the topic before the listener sees the updated
     * map, and only then mirrored on the view.
     */
    private fun onTopicClicked(cloud: TopicPickerCloud, view: View) {
        val topicPickerRowModel = cloud.topicPickerList
        if (topicPickerRowModel != null) {
            val topicInfo = view.tag as TopicInfo
            topicInfo.isSelected = topicPickerRowModel.toggleTopicSelection(topicInfo)
            cloud.onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                    topicPickerRowModel.selectedTopicsByRemoteId,
                    topicInfo,
                    topicInfo.isSelected)
            view.isSelected = topicInfo.isSelected
        }
    }

    interface SelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopicsByRemoteId: Map<String, TopicInfo>, updatedTopic: TopicInfo, isSelected: Boolean)
    }

    // View types: 0 topic row, 1 header, 2 magazine tile, 3 more toggle
    inner class TopicAdapter : Adapter<ViewHolder>() {
        private var onTopicClickListener = View.OnClickListener { onTopicClicked(this@TopicPickerCloud, it) }
        /**
         * Same toggle-and-notify steps as onTopicClicked, but the result is shown by showing or
         * hiding the tile's checkbox image rather than by selecting the view.
         */
        private val checkboxClickListener: (View, TopicInfo) -> Unit = { checkbox: View, topicInfo: TopicInfo ->
            topicPickerList?.let { topicPickerRowModel ->
                topicInfo.isSelected = topicPickerRowModel.toggleTopicSelection(topicInfo)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(topicPickerRowModel.selectedTopicsByRemoteId, topicInfo, topicInfo.isSelected)
                checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE
            }
        }

        /**
         * Each case casts both the holder and the row; this relies on the row's getType() matching
         * the class stored at that position and on onCreateViewHolder having built the matching
         * holder.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            topicPickerList?.let { topicPickerRowModel ->
                val cloud = this@TopicPickerCloud
                when (getItemViewType(position)) {
                    0 -> {
                        holder as TopicRowViewHolder
                        val topicTagRow = topicPickerRowModel.getRows()[position] as TopicPickerList.TopicTagRow
                        holder.bind(topicTagRow)
                    }
                    1 -> {
                        holder as HeaderViewHolder
                        val headerRow = topicPickerRowModel.getRows()[position] as TopicPickerList.HeaderRow
                        holder.headerRowTextView.text = headerRow.title
                        // Top padding: tile mode uses spacing_24 for a header at position 0 and
                        // spacing_12 elsewhere; list mode uses spacing_10 at position 0 and
                        // spacing_32 elsewhere.
                        val paddingDim = when {
                            cloud.tileMode && position == 0 -> R.dimen.spacing_24
                            cloud.tileMode -> R.dimen.spacing_12
                            position == 0 -> R.dimen.spacing_10
                            else -> R.dimen.spacing_32
                        }
                        holder.setHeaderPadding(paddingDim)
                    }
                    3 -> {
                        holder as MoreToggleViewHolder
                        val moreRow = topicPickerRowModel.getRows()[position] as TopicPickerList.MoreRow
                        holder.bind(moreRow)
                    }
                    else -> {
                        // Reached for type 2 and also any type not matched above, so those rows
                        // must be TopicItemRow.
                        holder as MagazineTileViewHolder
                        val magazineItemRow = topicPickerRowModel.getRows()[position] as TopicPickerList.TopicItemRow
                        holder.bind(magazineItemRow)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            // Mirrors the dispatch in onBindViewHolder: 0, 1 and 3 get their own holders, and
            // every other type gets a magazine tile.
            if (viewType == 0) {
                val view = LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                viewHolder = TopicRowViewHolder(view, onTopicClickListener)
            } else if (viewType == 1) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false)
                viewHolder = HeaderViewHolder(view)
            } else if (viewType == 3) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_more_toggle, parent, false)
                viewHolder = MoreToggleViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.board_related_magazine_item, parent, false)
                viewHolder = MagazineTileViewHolder(view, checkboxClickListener)
            }

            return viewHolder
        }

        override fun getItemCount(): Int {
            return topicPickerList?.getRows()?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            // Falls back to type 0 when the model is missing or a row returns a null type.
            return topicPickerList?.getRows()?.get(position)?.getType() ?: 0
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: View.OnClickListener) : ViewHolder(itemView) {
        /**
         * Each tag row holds four tag views, so a row shows at most four topics.
         */
        private val topicTagViews: List<TopicTagView> by ViewBindings.bindViews(this, R.id.topic_1, R.id.topic_2, R.id.topic_3, R.id.topic_4)

        init {
            for (tagView in topicTagViews) {
                tagView.setOnClickListener(onClickListener)
                tagView.touchScalingEnabled = true
            }
        }

        fun bind(topicRow: TopicPickerList.TopicTagRow) {
            val topics = topicRow.topics
            // Example: a row of two topics fills topic_1 and topic_2 and hides topic_3 and
            // topic_4; with more than four, the extra topics are not shown.
            for ((index, tagView) in topicTagViews.withIndex()) {
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    shownTopicsSet.add(topicInfo.remoteid)
                    // The tag carries the topic to onTopicClicked, which reads it back on tap.
                    tagView.tag = topicInfo
                    tagView.setTopicText(topicInfo.title)
                    tagView.isSelected = topicInfo.isSelected
                    tagView.visibility = View.VISIBLE
                } else {
                    tagView.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        val headerRowTextView: TextView by ViewBindings.bindView(this, R.id.board_related_topic_row_header)

        fun setHeaderPadding(paddingResId: Int) {
            // Only the top padding changes; the other sides keep their current values.
            headerRowTextView.setPadding(headerRowTextView.paddingLeft, resources.getDimensionPixelSize(paddingResId), headerRowTextView.paddingRight, headerRowTextView.paddingBottom)
        }
    }

    inner class MoreToggleViewHolder(itemView: View) : ViewHolder(itemView) {
        val textView: TextView by ViewBindings.bindView(this, R.id.board_related_topic_more_toggle)

        fun bind(row: TopicPickerList.MoreRow) {
            val context = itemView.context
            // When the group has more to show, the row reads "show less" with the collapse icon;
            // otherwise it shows the expand icon.
            val iconResId = if (row.hasMoreToShow()) {
                R.drawable.ic_expand_less_small
            } else {
                R.drawable.ic_expand_more_small
            }
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, AndroidUtils.getDrawableOrThrow(context, iconResId), null)
            // Order matters: "show less" wins first; followed topic or magazine groups show a
            // count of moreCount; any group type other than "topic" falls through to the magazines
            // wording.
            textView.text =
                    if (row.hasMoreToShow()) context.getString(R.string.tune_show_less)
                    else if (row.groupType == "topic" && row.isFollowing) context.getString(R.string.view_all_number_followed_topics, row.moreCount.toString())
                    else if (row.groupType == "topic") context.getString(R.string.more_topics)
                    else if (row.groupType == "magazine" && row.isFollowing) context.getString(R.string.view_all_number_followed_magazines, row.moreCount.toString())
                    else context.getString(R.string.more_magazines)
            // Re-set on every bind so the click acts on this row's group: "topic" groups toggle
            // expansion, every other group toggles following.
            itemView.setOnClickListener {
                if (row.groupType == "topic") {
                    topicPickerList?.toggleGroupExpanded(row.group)
                } else {
                    topicPickerList?.toggleGroupFollowing(row.group)
                }
            }
        }
    }

    inner class MagazineTileViewHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) : ViewHolder(itemView) {
        private val thumbnail: ImageView by ViewBindings.bindView(this, R.id.board_related_magazine_thumbnail)
        private val title: TextView by ViewBindings.bindView(this, R.id.board_related_magazine_title)
        private val byLine: TextView by ViewBindings.bindView(this, R.id.board_related_magazine_by)
        private val checkbox: ImageView by ViewBindings.bindView(this, R.id.board_related_magazine_checkbox)
        private val followers: TextView by ViewBindings.bindView(this, R.id.board_related_magazine_followers)

        fun bind(topicTile: TopicPickerList.TopicItemRow) {
            val topicInfo = topicTile.topicInfo
            // The checkbox view, not the tile, is passed on, because the shared listener shows or
            // hides that view after toggling.
            itemView.setOnClickListener { onTileClickListener(checkbox, topicInfo) }
            title.text = topicInfo.title
            // An empty string is shown when the author is null or empty, so a recycled tile never
            // keeps an old byline.
            byLine.text = topicInfo.author?.takeIf { it.isNotEmpty() }?.let {
                itemView.context.getString(R.string.toc_magazine_byline_lowercase, topicInfo.author)
            } ?: ""
            // Passes null when followersFormatted is null or empty, otherwise the formatted
            // follower text.
            AndroidUtils.setTextOrHide(followers, topicInfo.followersFormatted?.takeIf { it.isNotEmpty() }?.let {
                itemView.context.getString(R.string.follower_header_view_placeholder_format, topicInfo.followersFormatted)
            })
            ImageLoader.with(context).load(topicInfo.tileImage).into(thumbnail)
            // Set on every bind so recycled tiles reflect this topic's selection.
            checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE
        }
    }
}
