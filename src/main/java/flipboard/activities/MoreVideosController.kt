/*
 * Builds a vertical RecyclerView that lists the video being watched, then the directly playable
 * videos that follow it in a section, and keeps that list in step with the section's feed updates.
 * The section used is moreVideosSection when given, otherwise originSection. subscribe must be
 * called to start listening, and it ends by calling refresh. refresh either rebuilds the rows from
 * items already loaded or asks FeedUpdater to fetch them. After a fetch, an Empty update rebuilds
 * the list, and load-more items are appended one by one. dispose stops the stream, and a click on
 * a row launches that video.
 */
package flipboard.activities

import app.ads2.SectionActionHandler
import app.ads2.VideoIntentFactory
import app.ads2.VideoSourceResolver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import app.feed.FeedItem2 as ValidItem
import app.feed.VideoItem as PlayableVideo
import io.reactivex.rxjava3.disposables.Disposable
import rx.DisposableObserver
import rx.DisposableUtils
import app.util2.AndroidUtils
import app.util.StringFormatter
import app.util.nullIfBlank
import app.util.observeOnMainThread

/**
 * Shows the current video and more videos from a section in a [RecyclerView].
 */
class MoreVideosController(
	private val activity: FlipboardActivity,
	private val originSection: Section,
	private val moreVideosSection: Section?,
	private val navFrom: String,
	private var currentFeedItem: FeedItem?,
) {
	/**
	 * This is null until subscribe runs and is kept so dispose can cancel the update stream.
	 */
	private var subscription: Disposable? = null
	private val recyclerView: RecyclerView
	private val playerHandler: SectionActionHandler
	private val adapter: VideoFeedAdapter
	/**
	 * Every read and every refresh goes through this one section; originSection is used only for
	 * the remote id passed when a video is launched.
	 */
	private val feedSection = moreVideosSection ?: originSection

	init {
		recyclerView = RecyclerView(activity).apply {
			layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
			)
			setBackgroundColor(AndroidUtils.resolveThemeColor(activity, R.attr.backgroundDefault))
			layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
			addItemDecoration(DividerDecoration())
		}
		// The handler is scoped to feedSection with a "media_player" nav context. The adapter uses
		// it for the current-video row and calls its loadMore as binding nears the end of the
		// list.
		playerHandler = SectionActionHandler(
			activity = activity,
			parentSection = null,
			section = feedSection,
			model = null,
			navFromItem = null,
			notifyMutedSourcesChanged = null,
			navContext = "media_player",
			similarArticleHandler = null,
		)
		adapter = VideoFeedAdapter(playerHandler, ::onClickVideo)
		recyclerView.adapter = adapter
	}

	fun getRecyclerView(): RecyclerView = recyclerView

	fun subscribe() {
		val updates = feedSection.updates.asObservable()
			.observeOnMainThread()
			.doOnNext { update ->
				when (update) {
					is Section.FeedUpdate.Items -> {
						// Items from a non-load-more pass are ignored here, because the full list
						// is rebuilt by loadMoreVideos instead.
						if (!update.isLoadMore) return@doOnNext
						// Muted items are skipped, and so is the video already shown at the top,
						// so it is not listed twice.
						if (feedSection.isMutedItem(update.item) || update.item == currentFeedItem) return@doOnNext
						(update.item.getItems() ?: listOf(update.item))
							.mapNotNull { it.toPlayableItem() }
							.forEach(adapter::addItem)
					}
					is Section.FeedUpdate.Empty -> {
						// An Empty update that does not come from load-more rebuilds all rows from
						// the section's current items.
						if (update.isLoadMore) return@doOnNext
						loadMoreVideos()
					}
					else -> Unit
				}
			}
		// The disposable is stored for dispose. refresh runs only after subscribing, so the
		// updates the fetch produces are observed.
		subscription = DisposableUtils.bindTo(updates, recyclerView)
			.subscribeWith(DisposableObserver())
		refresh()
	}

	fun dispose() {
		subscription?.dispose()
	}

	fun setCurrentFeedItem(feedItem: FeedItem?) {
		currentFeedItem = feedItem
		// Changing the current item rebuilds the rows, or fetches them, and scrolls back to the
		// top, where the current-video row sits.
		refresh()
		recyclerView.scrollToPosition(0)
	}

	private fun FeedItem.toPlayableItem(): PlayableVideo<FeedItem>? {
		// Returns null for items that are not videos, for youtube.com sources, and for URLs
		// VideoSourceResolver does not accept as direct video. Only videos that can be played
		// directly reach the list.
		val item = toVideoItem(isInGroup = false) as? PlayableVideo<FeedItem> ?: return null
		if (sourceDomain == "youtube.com") return null
		val uri = Uri.parse(item.videoUrl)
		if (!VideoSourceResolver.isDirectVideoUri(uri, item.mimeType)) return null
		return item
	}

	private fun refresh() {
		// With items already loaded, the rows are built now; otherwise a fetch is requested and
		// the rows are built later from the resulting updates.
		if (feedSection.items.isNotEmpty()) {
			loadMoreVideos()
		} else {
			FeedUpdater.refreshSections(listOf(feedSection), false, false)
		}
	}

	/**
	 * Groups are flattened into their children, then only items after the current one are kept.
	 * indexOf gives -1 when currentFeedItem is null or absent, so the start is 0 and the whole
	 * list is used. For example, with [A, B, C] and current item B, only [C] is kept.
	 */
	private fun loadMoreVideos() {
		val allItems = feedSection.items
			.flatMap { it.getItems() ?: listOf(it) }
		val sectionItems = allItems
			.subList(allItems.indexOf(currentFeedItem) + 1, allItems.size)
			.mapNotNull { if (!feedSection.isMutedItem(it)) it.toPlayableItem() else null }
		adapter.setItems(
			item = currentFeedItem,
			items = sectionItems,
			headerTitle = feedSection.title?.nullIfBlank()?.let {
				// A non-blank section title gives the "more from" header; a null or blank title
				// falls back to the generic more-videos string.
				StringFormatter.format(activity.getString(R.string.more_from_section_format), it)
			} ?: activity.getString(R.string.more_videos),
		)
	}

	private fun onClickVideo(item: ValidItem<FeedItem>) {
		// The origin and more-videos section ids are passed separately; the second is null when no
		// moreVideosSection was supplied.
		VideoIntentFactory.launchVideo(
			activity,
			originSection.remoteId,
			moreVideosSection?.remoteId,
			item.subtitle,
			item.value,
			item.value.videoUrl,
			navFrom,
			true,
			true,
			"item",
		)
	}

	/**
	 * Reserves a gap of dividerHeight above every row except the first, then paints the divider
	 * into that gap.
	 */
	inner class DividerDecoration : RecyclerView.ItemDecoration() {
		private val dividerHeight = activity.resources.getDimensionPixelSize(R.dimen.package_divider_height)
		private val dividerPaint = Paint().apply {
			color = AndroidUtils.resolveThemeColor(activity, R.attr.dividerDefault)
		}

		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			val itemPosition = parent.getChildAdapterPosition(view)
			outRect.set(0, if (itemPosition == 0) 0 else dividerHeight, 0, 0)
		}

		override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
			for (i in 0 until parent.childCount) {
				val view = parent.getChildAt(i)
				val index = parent.getChildAdapterPosition(view)
				// The check matches the offsets: position 0 gets no divider, and views with no
				// adapter position (RecyclerView.NO_POSITION, -1) are skipped too.
				if (index > 0) {
					val dividerLeft = 0f
					val dividerRight = parent.width.toFloat()
					// The divider ends just above the view's top margin. For example, with top
					// 300, margin 0 and height 2, it covers 298 to 300.
					val dividerTop = view.top - (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin - dividerHeight.toFloat()
					val dividerBottom = dividerTop + dividerHeight
					c.drawRect(dividerLeft, dividerTop, dividerRight, dividerBottom, dividerPaint)
				}
			}
		}
	}
}
