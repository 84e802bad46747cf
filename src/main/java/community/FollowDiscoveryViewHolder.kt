/*
 * Inflates the follow discovery list in init and returns it as the card's view. bind stores the
 * section and passes it to the list only when the feed item converts to a GroupItem. setActive
 * logs an impression and stamps the section's last-shown time when the card becomes active.
 */
package community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.CarouselPage
import app.feed.GroupItem
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

/**
 * Pagebox card that hosts the follow discovery list.
 */
class FollowDiscoveryViewHolder(context: Context, parent: ViewGroup?) : FeedItemView, CarouselPage {
    private var listener: SectionTracker? = null
    private var franchiseItem: GroupItem<FeedItem>? = null
    /**
     * Only read in setActive after getItem is non-null, which needs a successful bind, so an
     * earlier activation cannot touch it uninitialized.
     */
    private lateinit var section: Section
    private val listView: FollowDiscoveryListView

    fun setCardListener(cardListener: SectionTracker?) {
        listener = cardListener
    }

    override fun getView(): View {
        return listView
    }

    override fun bind(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        // If the converted item is not a GroupItem, franchiseItem becomes null and the list is
        // left with whatever it last showed.
        franchiseItem = feedItem.toValidItem() as? GroupItem<FeedItem>
        if (franchiseItem != null) {
            listView.bindSection(section, franchiseItem!!)
        }
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        return false
    }

    override fun setActive(active: Boolean): Boolean {
        val item = getItem()
        // Logging and timestamping happen only on activation with a bound group item. Deactivation
        // just returns false.
        if (item != null && active) {
            listener?.logItemImpression(
                section, item,
                "pageboxList",
                "recommended_topics",
                item.itemInsertIndex
            )
            // Records the moment of display on the section's meta as epoch milliseconds.
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return active
    }

    override fun getItem(): FeedItem? {
        return franchiseItem?.value
    }

    /**
     * Runs after the field initializers above, and is where the non-null listView gets its value.
     */
    init {
        listView = LayoutInflater.from(context)
            .inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView
    }
}
