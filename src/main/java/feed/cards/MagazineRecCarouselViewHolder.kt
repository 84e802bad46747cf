/*
 * Shows a horizontal, snapping carousel of recommended magazines inside a feed card and reports
 * which of them the user saw. create inflates the card into a fresh ConstraintLayout, and the
 * constructor wires up the list and a scroll listener. bind then supplies the
 * RecommendedMagazinesItem, a new adapter, a commentary prefetch and an impression log. The scroll
 * listener reads the item stored by the latest bind, so bind must run before the carousel can be
 * scrolled.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.item.MagazineListAdapter2
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineRecCarouselViewHolder private constructor(
    itemView: View,
    private val sectionViewUsageTracker: SectionTracker,
    private val actionHandler: SectionActionHandler,
) : FeedViewHolder(itemView) {
    /**
     * Set only in bind and read by the scroll listener, which therefore works on whichever item
     * was bound last.
     */
    private lateinit var followDiscoveryItem: RecommendedMagazinesItem

    private val headerView: TextView = itemView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderView: TextView = itemView.findViewById(R.id.magazine_rec_framing_subheader)

    private val carouselList: RecyclerView = itemView.findViewById(R.id.magazine_carousel_list)
    /**
     * Kept as a field because the scroll listener asks this same instance for the visible
     * positions.
     */
    private val layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)

    init {
        itemView.context.apply {
            headerView.text = getString(R.string.topic_rec_card_value_prop_header)
            subheaderView.text = getString(R.string.magazine_recommendation_default_framing_subheader)
        }
        // Snaps the carousel to its items
        androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(carouselList)
        carouselList.layoutManager = layoutManager
        val recommendationHorizontalSpacing = itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_24)
        carouselList.addItemDecoration(SpacingItemDecoration(recommendationHorizontalSpacing))
        carouselList.layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT
        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // Once scrolling stops, report the items that are on screen
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val sectionItems = followDiscoveryItem.sectionItems

                    // Visible positions are clamped into the list before slicing. With five items,
                    // a first position of 1 and a last of 3 give subList(1, 4), and a position of
                    // -1 (no visible item) becomes 0.
                    val lastIndex = sectionItems.size - 1
                    val visibleItems = sectionItems.subList(
                        layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastIndex),
                        layoutManager.findLastVisibleItemPosition().coerceIn(0, lastIndex) + 1,
                    )

                    // Each visible child is reported by its FeedItem, with the carousel's
                    // franchise FeedItem as the parent; the casts throw if a value is not a
                    // FeedItem.
                    sectionViewUsageTracker.addChildRemoteIds(
                        items = visibleItems
                            .map { it.item.value as FeedItem },
                        parentItem = (followDiscoveryItem.franchiseItem.value as FeedItem)
                    )
                }
            }
        })
    }

    /**
     * Replaces the adapter on every bind, so a recycled holder shows only the newly bound
     * magazines. It then prefetches commentary and logs one impression for the carousel as a
     * whole.
     */
    override fun bind(packageItem: ListItem, section: Section) {
        followDiscoveryItem = packageItem as RecommendedMagazinesItem
        val magList = followDiscoveryItem.sectionItems
        val carouselAdapter = MagazineListAdapter2(section, actionHandler, magList)
        carouselList.adapter = carouselAdapter
        indexBySocialId(magList)
        val carouselItem = followDiscoveryItem.franchiseItem.value as FeedItem
        sectionViewUsageTracker.logItemImpression(section, carouselItem, "pageboxCarousel", "recommended_topic_magazines", carouselItem.itemInsertIndex)
    }

    /**
     * Maps each magazine's section socialId to its FeedItem for the commentary fetcher. Items with
     * no section or no socialId are dropped, and when a socialId repeats, associateBy keeps the
     * last item.
     */
    private fun indexBySocialId(items: List<SectionItem>) {
        val commentaryFetcher = FlipboardManager.instance.commentaryFetcher
        commentaryFetcher.fetchForItems(
            items
                .map { it.item.value as FeedItem }
                .filter { feedItem -> feedItem.section?.socialId != null }
                .associateBy { feedItem -> feedItem.section!!.socialId!! }
        )
    }

    /**
     * The layout is inflated into a new full-width, wrap-height ConstraintLayout rather than into
     * parent, and that container becomes the holder's itemView.
     */
    companion object Factory {
        fun create(
            parent: ViewGroup,
            sectionViewUsageTracker: SectionTracker,
            actionHandler: SectionActionHandler,
        ): MagazineRecCarouselViewHolder {
            val container = ConstraintLayout(parent.context).apply {
                this.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
            }
            LayoutInflater.from(parent.context)
                .inflate(R.layout.mag_rec_card_carousel_view, container, true)
            return MagazineRecCarouselViewHolder(container, sectionViewUsageTracker, actionHandler)
        }
    }
}
