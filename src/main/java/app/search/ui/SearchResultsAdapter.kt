/*
 * Shows a mixed list of search results in a RecyclerView, where each row's own type value picks
 * both the view holder that is created and the cast used when binding it. The adapter holds one
 * list that callers replace outright, extend at the end or splice into at a given row, and each
 * change sends the matching change notice. Row clicks never act here: they call the lambdas passed
 * to the constructor, most with the row position and result recorded at bind time. A story row
 * bound at the very end of the list calls reachEndOfList so the owner can load and append more
 * rows.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionTracker
import app.feed.Post
import app.util.ColorUtils
import app.util.StringFormatter
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.SectionItemLauncher
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageLoader

private const val TYPE_TOP_RESULT_TOPIC = 0

private const val TYPE_TOP_RESULT_MAGAZINE = 1

private const val TYPE_MORE = 3

private const val TYPE_MORE_NAVIGATE = 4

private const val TYPE_HEADER = 5

private const val TYPE_NO_RESULTS = 6

private const val TYPE_LOADING = 8

private const val TYPE_STORY = 9

private const val TYPE_FETCHING = 10

/**
 * Every constructor lambda is called only from row click handlers, except reachEndOfList, which is
 * called when the last story row is bound.
 */
class SearchResultsAdapter(
    private val seeMoreSearch: (category: String, searchQuery: String, sectionIndex: Int) -> Unit,
    private val seeMoreNavigate: (category: String) -> Unit,
    private val seeMoreSocial: (searchQuery: String, sectionIndex: Int) -> Unit,
    private val onItemClicked: (sectionIndex: Int, item: SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (service: String) -> Unit,
    private val reachEndOfList: () -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held as a read-only list and swapped for a new list on each change, so a list returned by
     * addItems or insertMoreItems is never changed later by this adapter.
     */
    private var items: List<SearchListItem> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The type comes from the row itself, so the row's type value and its class must agree for the
     * cast in onBindViewHolder to work.
     */
    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type value not listed falls through to GeneralViewHolder, whose bind then expects a
        // SearchResultRow.
        return when (viewType) {
            TYPE_TOP_RESULT_TOPIC -> TopicTagViewHolder(parent)
            TYPE_TOP_RESULT_MAGAZINE -> MagazineViewHolder(parent)
            TYPE_MORE -> MoreViewHolder(parent)
            TYPE_MORE_NAVIGATE -> MoreNavigateViewHolder(parent)
            TYPE_HEADER -> HeaderViewHolder(parent)
            TYPE_NO_RESULTS -> NoResultsViewHolder(parent)
            TYPE_LOADING -> LoadingViewHolder(parent)
            TYPE_STORY -> StoryViewHolder(parent)
            TYPE_FETCHING -> FetchingViewHolder(parent)
            else -> GeneralViewHolder(parent)
        }
    }

    /**
     * Each holder casts the row to the class it expects, so a row whose type value doesn't match
     * its class throws ClassCastException here. Loading, fetching and no-results holders have no
     * branch and bind nothing; their content is fixed when they are created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is HeaderViewHolder -> holder.bind(item as SectionHeaderRow)
            is MoreViewHolder -> holder.bind(item as MoreRowCategory, position)
            is MoreNavigateViewHolder -> holder.bind(item as MoreRowTopic)
            is TopicTagViewHolder -> holder.bind(item as TopResultItem, position)
            is MagazineViewHolder -> holder.bind(item as SearchItemRow, position)
            is StoryViewHolder -> holder.bind(item as SearchPostItem, position)
            is GeneralViewHolder -> holder.bind(item as SearchResultRow, position)
        }
    }

    /**
     * Appends rows and returns the new full list. The old size is read before the swap so the
     * insert notice starts at the first new row; with 4 rows and 3 added, rows 4 to 6 are
     * reported. An empty list reports an empty range.
     */
    fun addItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        val insertPosition = itemCount
        items = ArrayList<SearchListItem>().also {
            it.addAll(items)
            it.addAll(addedItems)
        }
        notifyItemRangeInserted(insertPosition, addedItems.size)
        return items
    }

    // Replaces the row at position with the given items
    fun insertMoreItems(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        // Inside also, items and itemCount still refer to the old list. With 5 rows and position
        // 2, take(2) keeps rows 0 and 1, and takeLast(5 - 3) keeps rows 3 and 4, so only row 2 is
        // replaced. Position must be a valid index of the old list.
        items = ArrayList<SearchListItem>().also {
            it.addAll(items.take(position))
            it.addAll(moreItems)
            it.addAll(items.takeLast(itemCount - (position + 1)))
        }
        // The removal is reported before the insert at the same index, matching the order of the
        // splice: the replaced row is dropped, then the new rows take its place.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every row, with no item-level
     * animation.
     */
    fun setItems(resultItems: List<SearchListItem>) {
        items = resultItems
        notifyDataSetChanged()
    }

    /**
     * Story rows open the post through SectionItemLauncher instead of the onItemClicked callback.
     */
    private inner class StoryViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_story_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_story_image_view)
        private val titleText = itemView.findViewById<TextView>(R.id.search_result_story_title_text)
        private val attributionText = itemView.findViewById<TextView>(R.id.search_result_story_attribution_text)
        private var post: Post<FeedItem>? = null
        private var section: Section? = null

        init {
            itemView.setOnClickListener {
                // The click does nothing until bind has set both the post and its section.
                post?.let { post -> section?.let { section ->
                    SectionItemLauncher.openItem(post, section, activity = ActionTracker.getActivity(itemView), wasPreselected = false,
                        viewToAnimateFrom = itemView, navFrom = "main_search")
                }}
            }
        }

        fun bind(storyItem: SearchPostItem, storyPosition: Int) {
            val item = storyItem.postItem
            section = storyItem.section

            titleText.text = item.title
            // An image is loaded only when the post has at least one image; with none, no load is
            // started and the image view is hidden.
            val firstImage = item.images?.firstOrNull()
            imageView.visibility = if (firstImage != null) View.VISIBLE else View.GONE
            firstImage?.let {
                ImageLoader.newBuilder(itemView.context).loadImage(it).into(imageView)
            }

            val tertiaryTextColor = AndroidUtils.resolveThemeColor(itemView.context, R.attr.textTertiary)
            post = item
            // The section and post set just above feed the attribution text, which is hidden when
            // setTextOrHide gets nothing to show.
            val attributionString = SectionTextHelper.getAttributionText(itemView.context, section, post?.value, tertiaryTextColor, true, false,
                false)
            AndroidUtils.setTextOrHide(attributionText, attributionString)

            // If this is the last item, try to fetch more results
            if (storyPosition == itemCount - 1) {
                // The callback is posted to run after binding ends, so a handler that adds rows
                // doesn't change the adapter while RecyclerView is still laying out. The check
                // uses the current list size, so it only fires for a story that is the final row.
                itemView.post { reachEndOfList.invoke() }
            }
        }
    }

    private class FetchingViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_fetching_item, parent, false))

    private class LoadingViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_loading_view, parent, false)) {
        init {
            val loadingSpinner = itemView.findViewById<FLBusyView>(R.id.search_result_loading_spinner)
            // The spinner is tinted and shown once, when the holder is created, because this
            // holder has no bind step.
            loadingSpinner.indeterminateDrawable.colorFilter = ColorUtils.getTintFilterForResource(parent.context, R.color.brand_red)
            loadingSpinner.visibility = View.VISIBLE
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_magazine_image_view)
        private val titleText = itemView.findViewById<TextView>(R.id.search_result_magazine_title_text)
        private val authorText = itemView.findViewById<TextView>(R.id.search_result_magazine_author_text)
        private val metricsText = itemView.findViewById<TextView>(R.id.search_result_magazine_metrics_text)
        private var searchResult: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                // The position recorded at the last bind is passed along with the magazine result.
                searchResult?.let { onItemClicked.invoke(position, it) }
            }
        }

        fun bind(magazineItem: SearchItemRow, magazinePosition: Int) {
            val item = magazineItem.searchResultItem
            searchResult = item
            position = magazinePosition

            ImageLoader.newBuilder(itemView.context).placeholder(R.drawable.light_gray_box).load(item.imageURL).into(imageView)

            titleText.text = item.title

            // An empty author is treated like a missing one, so the byline view is hidden rather
            // than showing the format with a blank name.
            val byline = item.magazineAuthor?.let {
                if (it.isNotEmpty()) it else null
            }?.let {
                val bylineFormat = itemView.context.getString(R.string.toc_magazine_byline)
                StringFormatter.format(bylineFormat, it)
            }
            AndroidUtils.setTextOrHide(authorText, byline)

            AndroidUtils.setTextOrHide(metricsText, item.metricsDisplay)
        }
    }

    private inner class MoreViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)
        private var moreItem: MoreRowCategory? = null
        private var position = 0

        init {
            itemView.setOnClickListener {
                // Social rows call seeMoreSocial with the query and position, then report the
                // service separately if the row has one; other rows call seeMoreSearch with the
                // row's category.
                moreItem?.let { item ->
                    if (item.isSocialResult) {
                        seeMoreSocial.invoke(item.moreResult, position)
                        item.service?.let {
                            onSocialMoreItemClicked.invoke(it)
                        }
                    } else {
                        seeMoreSearch.invoke(item.category, item.moreResult, position)
                    }
                }
            }
        }

        fun bind(item: MoreRowCategory, itemPosition: Int) {
            moreItem = item
            position = itemPosition

            // Social rows show their title as it is; other rows put the title into the see-all
            // format string.
            val label = if (item.isSocialResult) {
                item.title
            } else {
                val seeMoreResultsFormat = itemView.context.resources.getString(R.string.see_all_search_results)
                StringFormatter.format(seeMoreResultsFormat, item.title)
            }

            textView.text = label
        }
    }

    /**
     * Shares the layout of MoreViewHolder but only passes the category to seeMoreNavigate, with no
     * query or position.
     */
    private inner class MoreNavigateViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)
        private var moreItem: MoreRowTopic? = null

        init {
            itemView.setOnClickListener {
                moreItem?.let { item ->
                    seeMoreNavigate.invoke(item.category)
                }
            }
        }

        fun bind(item: MoreRowTopic) {
            moreItem = item

            val label = run {
                val seeMoreResultsFormat = itemView.context.resources.getString(R.string.see_all_search_results)
                StringFormatter.format(seeMoreResultsFormat, item.title)
            }

            textView.text = label
        }
    }

    private class HeaderViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header_item, parent, false)) {
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_header_title)
        private val separatorView = itemView.findViewById<View>(R.id.search_result_header_separator)

        fun bind(item: SectionHeaderRow) {
            // The title is shown in upper case, and the separator is removed from the layout with
            // GONE instead of just being hidden, when the row doesn't ask for it.
            titleView.text = item.title.uppercase()
            separatorView.visibility = if (item.showSeparator) View.VISIBLE else View.GONE
        }
    }

    private class NoResultsViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.search_result_no_results_item, parent, false))

    private inner class GeneralViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.search_result_general_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_general_image_view)
        private val titleText = itemView.findViewById<UsernameTextView>(R.id.search_result_general_title_text)
        private val subtitleText = itemView.findViewById<TextView>(R.id.search_result_general_subtitle_text)
        private var generalItem: SearchResultRow? = null
        private var position = 0

        init {
            itemView.setOnClickListener {
                generalItem?.let { item ->
                    onItemClicked.invoke(position, item.searchResultItem)
                }
            }
        }

        fun bind(item: SearchResultRow, itemPosition: Int) {
            generalItem = item
            position = itemPosition

            // Favicons are shown at a smaller size than other result images
            val result = item.searchResultItem
            // For example, a favicon result uses the small_icon_size dimension for both width and
            // height, while any other result uses search_result_item_image_size.
            val imageResId = if (result.isFavicon) R.dimen.small_icon_size else R.dimen.search_result_item_image_size
            val imageSize = itemView.context.resources.getDimensionPixelSize(imageResId)

            // The existing layout params are changed in place and set back on the view, so the
            // view lays itself out again at the new size.
            imageView.layoutParams = imageView.layoutParams.apply {
                width = imageSize
                height = imageSize
            }

            val imageURL = result.imageURL
            // Without an image URL the default profile icon is set directly; with one, that icon
            // is the placeholder while the circle-cropped image loads.
            if (imageURL != null) {
                ImageLoader.newBuilder(itemView.context).circleCrop().placeholder(R.drawable.icon_profile_down).load(imageURL).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.icon_profile_down)
            }

            titleText.setText(result.title)
            // The verified type is set on every bind, so a recycled row never keeps the badge
            // state of an earlier result.
            titleText.verifiedType = result.verifiedType

            AndroidUtils.setTextOrHide(subtitleText, result.description)
        }
    }

    private inner class TopicTagViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.search_result_topic_item, parent, false)) {
        private val topicTagView = itemView.findViewById<TopicTagView>(R.id.search_result_topic_tag)
        private var searchResult: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                searchResult?.let {
                    onItemClicked.invoke(position, it)
                }
            }
        }

        /**
         * Only the title is shown; the full result and the position are kept for the click
         * handler.
         */
        fun bind(topicTagItem: TopResultItem, topicPosition: Int) {
            val item = topicTagItem.searchResultItem
            searchResult = item
            position = topicPosition

            topicTagView.setTopicText(item.title)
        }
    }
}
