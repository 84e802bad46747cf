/*
 * Renders one home row as a horizontal list of video cards. bind copies the row's videos into the
 * shared items list and stores sectionId. The inner adapter reads items for its count and for
 * binding. Every card uses the row's own viewType to pick a large or small layout. A card click
 * sends its video, the row's sectionId and the clicked view to the listener, so bind must run
 * before any card can be clicked.
 */
package app.home.rows

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.Video
import app.feed.VideoItem
import app.home.rows.TvHomeAdapter.Companion.ViewType
import app.home.rows.TvHomeAdapter.Companion.ViewType.ITEM_CAROUSEL_LARGE
import app.home.rows.TvHomeAdapter.Companion.ViewType.ITEM_CAROUSEL_SMALL
import app.support.getRelativeTime
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

/**
 * The RecyclerView created by default from the parent's context becomes this holder's itemView, so
 * the row is nothing more than the scrolling list.
 */
internal class CarouselRow(
	parent: ViewGroup,
	private val eventHandler: TvHomeView.Listener,
	private val viewType: ViewType,
	recyclerView: RecyclerView = RecyclerView(parent.context)
) : RowViewHolder(
	recyclerView
) {

	private lateinit var sectionId: String
	private val items = mutableListOf<Video<FeedItem>>()
	/**
	 * Lazy, so resources are read on first use, which happens during layout through the decoration
	 * below. Large rows use spacing_10 and all other types use spacing_12.
	 */
	private val spacing by lazy {
		itemView.context.resources.getDimensionPixelSize(
			if (viewType == ITEM_CAROUSEL_LARGE) R.dimen.spacing_10 else R.dimen.spacing_12
		)
	}
	private val adapter = CarouselAdapter()

	init {
		recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
		recyclerView.adapter = adapter
		// Adds spacing only at the two ends of the list, so cards in the middle get no extra
		// offset from this decoration.
		recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
			override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
				val position = parent.getChildAdapterPosition(view)

				// Pad the start of the first item and the end of the last one
				when (position) {
					// when takes the first matching branch, so with a single item (lastIndex 0)
					// that card gets only start padding. With 5 items, position 0 gets start
					// padding and position 4 gets end padding.
					0 -> outRect.set(spacing, 0, 0, 0)
					items.lastIndex -> outRect.set(0, 0, spacing, 0)
				}
			}
		})
	}

	/**
	 * The cast means any RowItem other than CarouselItem throws. notifyDataSetChanged rebinds
	 * every card. Cards read sectionId only when clicked, so setting it after the notify still
	 * reaches them.
	 */
	override fun bind(item: RowItem) {
		val carouselItem = item as CarouselItem
		items.clear()
		items.addAll(carouselItem.items)
		adapter.notifyDataSetChanged()
		sectionId = carouselItem.sectionId
	}

	/**
	 * Maps the row's type to a layout resource. Any type other than the two carousel types throws.
	 */
	fun createHolder(viewType: ViewType, parent: ViewGroup): CarouselItemHolder {
		val layoutRes = when (viewType) {
			ITEM_CAROUSEL_LARGE -> R.layout.flipboard_tv_home_item_carousel_large
			ITEM_CAROUSEL_SMALL -> R.layout.flipboard_tv_home_item_carousel_small
			else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
		}

		val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
		return CarouselItemHolder(view)
	}

	inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemHolder>() {
		override fun onBindViewHolder(holder: CarouselItemHolder, position: Int) {
			holder.bindItem(items[position])
		}

		/**
		 * The int is the ordinal returned by getItemViewType, so entries[viewType] recovers the
		 * enum. Since every position reports the row's viewType, all cards in one row share one
		 * layout.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemHolder {
			val type = ViewType.entries[viewType]

			return when (type) {
				ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL -> createHolder(type, parent)
				else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
			}
		}

		override fun getItemCount() = items.size
		override fun getItemViewType(position: Int): Int {
			return this@CarouselRow.viewType.ordinal
		}


	}

	/**
	 * avatar and timestamp are nullable because findViewById finds nothing when the inflated
	 * layout lacks those ids. They are only updated when present.
	 */
	inner class CarouselItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		private val image: FLMediaView = itemView.findViewById<FLMediaView>(R.id.flipboard_tv_home_item_carousel_image)
		private val title: TextView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_title)
		private val duration: TextView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_duration)
		private val publisherTitle: TextView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_publisher_title)
		private val avatar: FLMediaView? = itemView.findViewById<FLMediaView>(R.id.flipboard_tv_home_item_carousel_publisher_avatar)
		private val timestamp: TextView? = itemView.findViewById<TextView>(R.id.flipboard_tv_home_item_carousel_timestamp)
		/**
		 * Set in bindItem and read by the click listener at click time, so a recycled holder
		 * reports the video it currently shows.
		 */
		private lateinit var videoItem: Video<FeedItem>

		init {
			itemView.setOnClickListener {
				eventHandler.onItemClick(videoItem, sectionId, it)
			}
		}

		fun bindItem(item: Video<FeedItem>) {
			videoItem = item

			ImageLoader.newBuilder(itemView.context)
				.loadValidImage(item.coverImage)
				.into(image)
			title.text = item.title
			publisherTitle.text = item.authorSectionLink?.title

			// The duration is formatted as elapsed seconds, for example 125 becomes "02:05". A
			// null or blank result hides the view, and a value shows it again after recycling.
			(item as? VideoItem)?.duration
				?.let { DateUtils.formatElapsedTime(it.toLong()) }
				.takeUnless { it.isNullOrBlank() }?.let {
					duration.isVisible = true
					duration.text = it
				} ?: run { duration.isGone = true }

			// The avatar is shown and loaded with cleared loader options only when the link has an
			// image. Otherwise it is removed from layout.
			avatar?.let { avatarView ->
				item.authorSectionLink?.image?.let {
					avatarView.isVisible = true
					ImageLoader.newBuilder(itemView.context)
						.clearOptions()
						.loadValidImage(it)
						.into(avatarView)
				} ?: run { avatarView.isGone = true }
			}

			// A missing timestamp passes null text to setTextOrHide.
			timestamp?.let {
				AndroidUtils.setTextOrHide(it, item.timestamp?.let { it.getRelativeTime(itemView.context, false) })
			}
		}
	}
}
