/*
 * Holds the ordered list items of a scrolling section feed and creates a view holder for each
 * item's view type. The int view type given to RecyclerView is the ordinal of the item's ViewType,
 * and onCreateViewHolder turns it back into the enum, so the enum order and the when branches must
 * stay in step. Items change only through setItems, addItems, insertItem, replaceItem and
 * removeItem. Each of these first changes the backing list and then sends the matching notify
 * call. Binding gives each holder its item together with the section the adapter was built for.
 */
package feed.cards

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import app.feed.FeedItem2
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.item.FeedItemViewHolder
import flipboard.service.FeedAdManager
import flipboard.service.Section
import flipboard.space.TopicSpacePage
import flipboard.util.FlipLog

/** The view type of a feed list item; the same enum as [SectionFeedAdapter.Companion.ViewType]. */
typealias FeedHeaderViewType = SectionFeedAdapter.Companion.ViewType

/** Base of the feed list's view holders. */
typealias FeedViewHolder = PackageItemViewHolder

/** A list item that shows one ad slot. */
typealias AdPackageItem<T> = BaseAdItem<T>

/**
 * The RecyclerView adapter of a scrolling section feed: it holds the [ListItem]s built from the
 * section's items (see [PackageItemFactory]) and creates one view holder per [ListItem.viewType].
 */
class SectionFeedAdapter(
    private val section: Section,
    private val parentSection: Section?,
    private val actionHandler: SectionActionHandler,
    private val adManager: FeedAdManager?,
    private val adEventHandler: SectionPageView.AdListener2,
    private val sectionViewUsageTracker: SectionTracker,
    private val subsectionsBarState: TopicSpacePage.ParcelableState?,
    private val maxAdHeight: Int? = null,
) : RecyclerView.Adapter<PackageItemViewHolder>() {

    // The one backing list; every change goes through the methods below, so RecyclerView's
    // notifications match its contents.
    private val listItems = ArrayList<ListItem>()

    // Typed as read-only, but it is the same live list, so it shows every later change.
    val items: List<ListItem>
        get() = listItems

    override fun getItemCount() = listItems.size

    // The enum ordinal serves as the int view type; inserting or reordering ViewType constants
    // changes these numbers.
    override fun getItemViewType(position: Int) = listItems[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemViewHolder {
        // Turns the ordinal from getItemViewType back into the enum; an int outside the enum's
        // range would throw here. The when covers every ViewType, so a new constant needs its own
        // branch.
        return when (val type = ViewType.values()[viewType]) {
            // The four post sizes share one holder factory, which receives the type.
            ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE, ViewType.ITEM_POST_FULL_PAGE ->
                GenericItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE ->
                PackageItemImageViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_VIDEO_SMALL, ViewType.ITEM_VIDEO_MEDIUM ->
                PackageVideoViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_STATUS_SECTION ->
                StatusItemViewHolder.create(section, type, parent, actionHandler)
            ViewType.ITEM_STATUS_COMPOSE -> FeedItemViewHolder(parent.context)
            ViewType.ITEM_SECTION -> SectionItemHolder(section, parent, actionHandler)
            // The storyboard section item and the storyboard native ad share one holder class.
            ViewType.ITEM_SECTION_STORYBOARD, ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD ->
                PackageStoryboardItemViewHolder(parent, section, actionHandler)
            ViewType.ITEM_INTRO -> IntroHolder(parent, actionHandler)
            ViewType.ITEM_HOME_CAROUSEL_COVER -> CarouselCoverHolder(parent, parentSection, section, actionHandler)
            ViewType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_PACKAGE_CONDENSED -> CondensedPackageHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TOPIC -> TopicHeaderHolder(parent, subsectionsBarState, actionHandler)
            ViewType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
            ViewType.FRANCHISE_CAROUSEL -> CarouselHolder(parent, actionHandler)
            ViewType.FRANCHISE_SINGLE -> SingleGatewayItemHolder(parent, actionHandler)
            ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.RECOMMENDED_MAGAZINES_CARD -> MagazineRecCarouselViewHolder.create(parent, sectionViewUsageTracker, actionHandler)
            ViewType.HIDDEN_ITEM -> MutedSourcesHeaderViewHolder(parent, actionHandler)
            ViewType.DIVIDER -> PackageDividerViewHolder(parent)
            // The boolean separates the plain native ad from the DFP one below; maxAdHeight is
            // passed on as given and may be null.
            ViewType.AD_CONSTRUCTED_NATIVE -> NativeAdItemViewHolder.create(parent, adEventHandler, false, maxAdHeight)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdItemViewHolder.create(parent, adEventHandler, true, maxAdHeight)
            // MRAID and VAST ads need the ad manager; when it is null they get an empty
            // zero-height row instead.
            ViewType.AD_MRAID ->
                if (adManager != null) AdContainerCard.createContainer(parent, adManager) else emptyHolder(parent)
            // Same as AD_MRAID, with the extra flag set to true.
            ViewType.AD_MRAID_FULL_PAGE ->
                if (adManager != null) AdContainerCard.createContainer(parent, adManager, true) else emptyHolder(parent)
            ViewType.AD_VAST ->
                if (adManager != null) PersistentVideoAdHolder.create(parent, adManager, section) else emptyHolder(parent)
            ViewType.AD_SHADOW -> ItemViewHolder(parent)
            // Nothing is drawn for an empty ad slot, the end-of-feed marker and the topic
            // recommendations (shown on tablets by their own item view).
            ViewType.AD_NO_AD, ViewType.FEED_ACTIONS, ViewType.RECOMMENDED_TOPICS_CARD -> emptyHolder(parent)
        }
    }

    /** A holder of an empty row, for items that draw nothing (and ad views when no ad manager is set). */
    private fun emptyHolder(parent: ViewGroup) = FallbackViewHolder(View(parent.context).apply {
        // Full width and zero height, so the row takes no space in the list.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
    })

    override fun onBindViewHolder(holder: PackageItemViewHolder, position: Int) {
        // The holder gets the item at this position and the adapter's own section, not the parent
        // section.
        holder.bind(listItems[position], section)
    }

    // Returns null for a position outside 0 until size, where listItems[position] would throw.
    fun getItem(position: Int): ListItem? = listItems.getOrNull(position)

    // Returns -1 when the item is not in the list.
    fun indexOf(item: ListItem) = listItems.indexOf(item)

    /** Replaces all items. */
    fun setItems(newItems: List<ListItem>) {
        // Clears and refills the same list, then notifyDataSetChanged makes every row rebind.
        listItems.clear()
        listItems.addAll(newItems)
        notifyDataSetChanged()
    }

    /** Appends items at the end (a loaded page). */
    fun addItems(newItems: List<ListItem>) {
        // An empty page returns early, so no empty range is reported.
        if (newItems.isEmpty()) return
        // start is read before the add. With 10 items and 5 new ones, rows 10 to 14 are reported
        // as inserted.
        val start = listItems.size
        listItems.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }

    fun insertItem(position: Int, item: ListItem) {
        // Clamps the position: -3 becomes 0, and any position past the end becomes size (an
        // append), so the insert never goes out of range.
        val index = position.coerceIn(0, listItems.size)
        listItems.add(index, item)
        notifyItemInserted(index)
    }

    fun replaceItem(position: Int, item: ListItem) {
        // No clamping here: position must be within 0 until size, or the set throws
        // IndexOutOfBoundsException.
        listItems[position] = item
        notifyItemChanged(position)
    }

    fun removeItem(position: Int) {
        // The same range rule applies; the item is removed before notifyItemRemoved, so the count
        // already matches when RecyclerView asks for it.
        listItems.removeAt(position)
        notifyItemRemoved(position)
    }

    /** The feed items shown by the list items, in order. */
    fun getFeedItems() = listItems.flattenFeedItems()

    /** The valid items shown by the list items, in order. */
    fun getValidItems(): List<FeedItem2<*>> = listItems.flatMap { listItem ->
        val validItems = ArrayList<FeedItem2<*>>()
        // A list item may hold several feed items; they are collected in list order, and flatMap
        // joins the lists of all list items.
        listItem.forEachValidItem(0) { validItems.add(it) }
        validItems
    }

    companion object {

        /**
         * The order of these constants defines the int view types the adapter uses, so add new
         * ones with that in mind.
         */
        enum class ViewType {
            ITEM_POST_SMALL,
            ITEM_POST_MEDIUM,
            ITEM_POST_LARGE,
            ITEM_POST_FULL_PAGE,
            ITEM_IMAGE,
            ITEM_IMAGE_FULL_PAGE,
            ITEM_VIDEO_SMALL,
            ITEM_VIDEO_MEDIUM,
            ITEM_STATUS_SMALL,
            ITEM_STATUS_MEDIUM,
            ITEM_STATUS_SECTION,
            ITEM_STATUS_COMPOSE,
            ITEM_SECTION,
            ITEM_SECTION_STORYBOARD,
            ITEM_INTRO,
            ITEM_HOME_CAROUSEL_COVER,
            FEED_HEADER_PACKAGE,
            FEED_HEADER_PACKAGE_CONDENSED,
            FEED_HEADER_MAGAZINE,
            FEED_HEADER_TOPIC,
            FEED_HEADER_COMMUNITY,
            SPONSOR_HEADER,
            GROUP_HEADER,
            FRANCHISE_CAROUSEL,
            FRANCHISE_SINGLE,
            SEE_MORE,
            RECOMMENDED_TOPICS_CARD,
            RECOMMENDED_MAGAZINES_CARD,
            HIDDEN_ITEM,
            DIVIDER,
            FEED_ACTIONS,
            AD_CONSTRUCTED_NATIVE,
            AD_CONSTRUCTED_NATIVE_DFP,
            AD_CONSTRUCTED_NATIVE_STORYBOARD,
            AD_MRAID,
            AD_MRAID_FULL_PAGE,
            AD_VAST,
            AD_SHADOW,
            AD_NO_AD,
        }

        /** The size of items whose size the server left undefined. */
        val defaultSize = FeedItem2.ItemSize.Medium

        /**
         * The "feed" logger, which Java callers reach through getLogger.
         */
        private val log = FlipLog.getLog("feed")

        @JvmStatic
        fun getLogger(): FlipLog = log
    }
}
