/*
 * Adapter for the more-videos list. rows is a flat list of entries whose viewType picks one of
 * four view holders. setItems rebuilds the list as an optional current-video row, a header, and
 * then either the videos or a no-more-videos placeholder; addItem appends a single video. Binding
 * a row near the end asks the action handler to load more.
 */
package flipboard.activities

import app.ads2.SectionActionHandler
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import app.feed.FeedItem2 as ValidItem
import app.feed.VideoItem as PlayableVideo

class VideoFeedAdapter(
	private val actionHandler: SectionActionHandler,
	private val onClickVideo: (ValidItem<FeedItem>) -> Unit,
) : RecyclerView.Adapter<BaseViewHolder>() {
	private val rows = mutableListOf<TvListItem>()

	fun addItem(item: PlayableVideo<FeedItem>) {
		rows.add(VideoItem(item))
		notifyItemInserted(rows.lastIndex)
	}

	fun setItems(item: FeedItem?, items: List<PlayableVideo<FeedItem>>, headerTitle: String) {
		rows.clear()
		// The current-video row appears only when the item converts to a video item.
		item?.toVideoItem(isInGroup = false)?.let { rows.add(CurrentVideoItem(it)) }
		rows.add(HeaderItem(headerTitle))
		// An empty list gets a placeholder row, so the header never stands alone.
		if (items.isEmpty()) {
			rows.add(NoMoreVideosItem())
		} else {
			items.forEach {
				rows.add(VideoItem(it))
			}
		}
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
		// getItemViewType returns the enum ordinal, so entries[viewType] maps it back to the same
		// row type.
		return when (VideoRowType.entries[viewType]) {
			VideoRowType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
			VideoRowType.VIDEO_ITEM -> VideoViewHolder(parent, onClickVideo)
			VideoRowType.HEADER -> HeaderViewHolder(parent)
			VideoRowType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
		}
	}

	override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
		holder.bind(rows[position])
		// Fires on every bind within about six rows of the last index, not just once. With 20
		// rows, binding position 14 gives 19 >= 19, so it triggers. Short lists trigger on every
		// bind.
		if (position + 5 >= rows.size - 1) {
			actionHandler.loadMore()
		}
	}

	override fun getItemViewType(position: Int): Int {
		return rows[position].viewType.ordinal
	}

	override fun getItemCount(): Int = rows.size
}
