/*
 * Backs the followers RecyclerView with a list of FeedSectionLink rows that may end with a single
 * sentinel loading row. Rows whose subhead is "loadingRow" get view type 0 and a
 * LoadingViewHolder; all others get type 1 and a UserViewHolder. Binding the loading row fires
 * onLoadMore, so the owner fetches the next page and passes it to addItems. addItems swaps the old
 * sentinel for the new rows plus a fresh sentinel. User rows report clicks through onItemClick.
 */
package followers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewBindings
import flipboard.model.FeedSectionLink
import flipboard.util.ImageLoader
import app.util2.setTextOrHide

class FollowersAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //region attributes
    private val items = mutableListOf<FeedSectionLink>()
    /** Set while a page is being fetched; cleared by addItems, or by the owner when the fetch fails. */
    var loadMoreRequested = false
    /**
     * Shared sentinel instance whose subhead marks it as the loading row in getItemViewType and
     * whose identity is checked by isEmptyOrLoading.
     */
    private val loadingItem = FeedSectionLink().apply {
        subhead = "loadingRow"
    }
    //endregion

    //region external callbacks
    var onLoadMore: (() -> Unit)? = null
    var onItemClick: ((FeedSectionLink) -> Unit)? = null
    //endregion

    //region status
    val isEmptyOrLoading: Boolean
        get() = itemCount == 0 || (itemCount == 1 && items[0] === loadingItem)
    //endregion

    //region public functions
    fun addItems(listToAppend: List<FeedSectionLink>, shouldLoadMore: Boolean) {
        loadMoreRequested = false
        // remove old loading item
        if (items.isNotEmpty() && items.last() == loadingItem) {
            // Only a trailing sentinel is removed. For example, with five rows and the sentinel at
            // index 4, the sentinel is removed, three new rows go to indices 4 to 6 and a new
            // sentinel goes to index 7.
            val loadingItemIndex = items.lastIndex
            items.removeAt(loadingItemIndex)
            notifyItemRemoved(loadingItemIndex)
        }

        // add new items
        if (listToAppend.isNotEmpty()) {
            val previousLastItemIndex = items.size
            items.addAll(listToAppend)
            // Insertion starts at the old size, so RecyclerView is notified only about the
            // appended range.
            notifyItemRangeInserted(previousLastItemIndex, listToAppend.size)
        }

        // add new loading item
        if (shouldLoadMore) {
            items.add(loadingItem)
            notifyItemInserted(items.lastIndex)
        }
    }
    //endregion

    //region RecyclerView.Adapter
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // This fires on the first bind of the loading row after each addItems, so one page is
            // requested per page received.
            0 -> {
                if (!loadMoreRequested && onLoadMore != null) {
                    loadMoreRequested = true
                    (holder as LoadingViewHolder).triggerLoadMore()
                }
            }
            1 -> {
                (holder as UserViewHolder).bind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            LoadingViewHolder(parent)
        } else {
            UserViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Classification uses only subhead, so any row carrying that subhead is rendered as a
        // loading row.
        return if (items[position].subhead != "loadingRow") {
            1
        } else {
            0
        }
    }
    //endregion

    //region view holder
    private inner class UserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.user_list_row, parent, false)
    ) {
        //region properties
        private var boundLink: FeedSectionLink? = null
        //endregion

        //region views
        private val titleTextView: UsernameTextView by ViewBindings.bindHolderView(this, R.id.user_list_row_title)
        private val descriptionTextView: TextView by ViewBindings.bindHolderView(this, R.id.user_list_row_description)
        private val avatarImageView: ImageView by ViewBindings.bindHolderView(this, R.id.user_list_row_avatar)
        //endregion

        //region init
        init {
            itemView.setOnClickListener(this::onItemClicked)
        }
        //endregion

        //region bind
        private fun onItemClicked(v: View) {
            // A click before the first bind does nothing because boundLink is still null.
            boundLink?.let { onItemClick?.invoke(it) }
        }

        fun bind(sectionLink: FeedSectionLink) {
            boundLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            descriptionTextView.setTextOrHide(sectionLink.description)
            // Loads the avatar cropped to a circle and shows the default avatar until the image
            // arrives.
            ImageLoader.with(avatarImageView.context)
                .circle()
                .placeholder(R.drawable.avatar_default)
                .load(sectionLink.image)
                .into(avatarImageView)
        }
        //endregion
    }

    private inner class LoadingViewHolder(
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false)
    ) {
        /**
         * Does nothing when no onLoadMore callback has been set.
         */
        fun triggerLoadMore() = onLoadMore?.invoke()
    }
    //endregion
}
