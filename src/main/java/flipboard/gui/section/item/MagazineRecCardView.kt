/*
 * Shows a horizontally scrolling carousel of magazine recommendations built from the child items
 * of one feed item, under fixed header and subheader text. bind stores the item and section, asks
 * the commentary fetcher to load data for the children, installs a MagazineListAdapter, and
 * attaches the snap helper and spacing decoration only once. When scrolling settles, the scroll
 * listener reports the visible children to the usage tracker. setActive logs an impression and
 * starts or stops the action tracker. bind must run before any scroll or activation, because
 * feedItem and section are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.SnapHelper
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.CarouselPage
import app.ads2.ActionTracker
import toolbox.getActionTracker

class MagazineRecCardView(context: Context) : ConstraintLayout(context), FeedItemView, CarouselPage {
    var sectionViewUsageTracker: SectionTracker? = null
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    private val rootView: View
    private val headerView: FLTextView
    private val subheaderView: FLTextView
    private val carouselView: RecyclerView
    private val layoutManager: LinearLayoutManager

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.mag_rec_card_carousel_view, this)
        headerView = rootView.findViewById(R.id.magazine_rec_framing_header)
        subheaderView = rootView.findViewById(R.id.magazine_rec_framing_subheader)
        carouselView = rootView.findViewById(R.id.magazine_carousel_list)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        carouselView.setLayoutManager(layoutManager)

        // Reports the visible carousel items once scrolling has settled
        carouselView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Returns early when the item has no child list, so nothing is reported.
                    val feedItems = feedItem.getItems() ?: return
                    val maxIndex = feedItems.size - 1
                    // Clamping maps RecyclerView.NO_POSITION (-1) to 0 and keeps both ends inside
                    // the list. For example, with 5 children and positions 1 to 3 visible,
                    // startIndex is 1 and endIndex is 4, so subList covers children 1, 2 and 3.
                    // The +1 is needed because subList's end is exclusive.
                    val startIndex: Int =
                        layoutManager.findFirstVisibleItemPosition().coerceIn(0, maxIndex)
                    val endIndex: Int =
                        layoutManager.findLastVisibleItemPosition().coerceIn(0, maxIndex) + 1
                    val itemsSubset = feedItems.subList(startIndex, endIndex)
                    sectionViewUsageTracker?.addChildRemoteIds(itemsSubset, feedItem)
                }
            }
        })
    }

    private fun cacheItemsBySocialId(items: List<FeedItem>) {
        val commentaryRepository = FlipboardManager.instance.commentaryFetcher
        // Children with no section or social id are dropped. If two children share an id, toMap
        // keeps the later one.
        val itemsBySocialId = items.mapNotNull { it.section?.socialId?.let { id -> id to it } }.toMap()
        commentaryRepository.fetchForItems(itemsBySocialId)
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            sectionViewUsageTracker?.logItemImpression(
                section,
                feedItem,
                "pageboxCarousel",
                "recommended_topic_magazines",
                feedItem.itemInsertIndex
            )
            getActionTracker(this).start(false, false)
        } else {
            getActionTracker(this).stop()
        }
        // Returns the requested state unchanged.
        return active
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        headerView.text = context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderView.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)
        val snapHelper: SnapHelper = LinearSnapHelper()
        item.getItems()?.let { cacheItemsBySocialId(it) }
        // A new adapter is built on every bind. A missing child list gives an empty carousel.
        carouselView.adapter = MagazineListAdapter(this.section, feedItem.getItems() ?: listOf())
        // attachToRecyclerView throws if a fling listener is already set, so a rebind must not
        // attach a second snap helper.
        if (carouselView.onFlingListener == null) snapHelper.attachToRecyclerView(carouselView)
        val spacing = resources.getDimensionPixelSize(R.dimen.spacing_24)
        // The same guard keeps each rebind from stacking another spacing decoration.
        if (carouselView.itemDecorationCount == 0) carouselView.addItemDecoration(SpacingItemDecoration(spacing))
    }

    fun reset() {}
    override fun getView(): View = this

    override fun getItem() = feedItem
}
