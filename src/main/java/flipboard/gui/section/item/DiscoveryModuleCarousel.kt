/*
 * Shows a discovery module's child items in a horizontal RecyclerView that snaps to the center,
 * with a title and an optional subtitle. The tile type comes from a styled attribute, and it fixes
 * the inflated layout and the edge offset once, in init. bindTiles() builds a new adapter from the
 * current item and section each time. It then reports the visible children to the section usage
 * tracker once after the next layout. Later reports happen only when scrolling settles while the
 * carousel is active, a flag that setActive() maintains alongside the action tracker.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionTracker
import toolbox.getActionTracker
import app.ads2.CenterSnapHelper
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.model.FeedItem
import app.util2.setTextOrHide

internal class DiscoveryModuleCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DiscoveryModuleView(context, attrs, defStyleAttr) {

    /**
     * A new adapter is created on every bindTiles() call.
     */
    private lateinit var discoveryModuleCarouselAdapter: FeedItemTileAdapter

    private val layoutResId: Int
    private val inflatedView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?
    private var active = false
    /**
     * A snapshot of the bound children. reportVisibleItems() slices it by adapter position.
     */
    private var items: List<FeedItem> = emptyList()

    private lateinit var adapterTileType: AdapterTileType

    /**
     * Passed to SpacingItemDecoration as edgeSpace; it is 12 or 16 spacing units depending on the
     * tile type.
     */
    private val tileOffset: Int
    private var tileSpacing: Int = 0

    init {
        val styledAttributes =
            context.obtainStyledAttributes(attrs, R.styleable.DiscoveryModuleView, 0, 0)

        tileSpacing = styledAttributes.getDimensionPixelSize(
            R.styleable.DiscoveryModuleView_tileSpacing,
            context.resources.getDimensionPixelSize(R.dimen.spacing_8)
        )

        // The attribute is an enum ordinal. A missing attribute reads as -1, and any index outside
        // entries gives null through getOrNull, so both fall back to STANDARD_SQUARE.
        adapterTileType = AdapterTileType.entries.getOrNull(
            styledAttributes.getInt(
                R.styleable.DiscoveryModuleView_tileType,
                -1
            )
        ) ?: AdapterTileType.STANDARD_SQUARE

        // Recycled only after every attribute has been read; reading after recycle is not allowed.
        styledAttributes.recycle()

        when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> {
                layoutResId = R.layout.standard_square_discovery_module_carousel
                tileOffset = context.resources.getDimensionPixelOffset(R.dimen.spacing_12)
            }

            AdapterTileType.TALL -> {
                layoutResId = R.layout.tall_large_aspect_discovery_module_carousel
                tileOffset = context.resources.getDimensionPixelOffset(R.dimen.spacing_16)
            }
        }

        // Setup the view
        inflatedView = LayoutInflater.from(context).inflate(layoutResId, this)

        recyclerView = inflatedView.findViewById(R.id.discovery_module_recycler_view)
        titleView = inflatedView.findViewById(R.id.discovery_module_title_view)
        // Nullable because the chosen layout may lack a subtitle view, in which case findViewById
        // returns null.
        subtitleView = inflatedView.findViewById(R.id.discovery_module_sub_title_view)
        recyclerView.addItemDecoration(SpacingItemDecoration(tileSpacing, edgeSpace = tileOffset))

        CenterSnapHelper().attachToRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reporting only on SCROLL_STATE_IDLE skips the intermediate positions seen during
                // drags and flings.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && active) {
                    reportVisibleItems()
                }
            }
        })
    }

    /**
     * Returns silently when there is no section, no tracker, no linear layout manager or no items.
     * Both positions are clamped to the list, so NO_POSITION (-1) becomes 0. For example, with 10
     * items and positions 3..5 visible, it reports items 3, 4 and 5.
     */
    private fun reportVisibleItems() {
        val module = section ?: return
        val sectionTracker = sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (items.isEmpty()) return
        val lastPosition = items.size - 1
        val firstVisible =
            layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastPosition)
        val lastVisible =
            layoutManager.findLastVisibleItemPosition().coerceIn(
                0,
                lastPosition
            )
        // subList's end index is exclusive, hence the +1 to include the last visible item.
        val items = items.subList(firstVisible, lastVisible + 1)
        sectionTracker.updateChildItems(
            items, feedItem, module,
            "discovery_module_carousel"
        )
    }

    override fun bindTiles() {
        discoveryModuleCarouselAdapter = FeedItemTileAdapter(adapterTileType, section)

        titleView.setTextOrHide(item.title)
        subtitleView?.setTextOrHide(item.subtitle)

        items = item.items ?: emptyList()
        // Each child is linked to feedItem as its parent group before being handed to the adapter.
        items.forEach { item -> item.parentGroup = feedItem }
        discoveryModuleCarouselAdapter.submitList(items)
        recyclerView.adapter = discoveryModuleCarouselAdapter

        // A one-shot listener that removes itself on the first global layout and then reports.
        // This first report does not check active.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                reportVisibleItems()
            }
        })
    }

    /**
     * Stores the flag for scroll reporting and activates the action tracker without repeating or
     * module checks, or deactivates it. The return value is the argument, not the result of
     * super.setActive.
     */
    override fun setActive(active: Boolean): Boolean {
        super.setActive(active)
        this.active = active
        if (active) {
            getActionTracker(this).activate(startRepeating = false, checkModules = false)
        } else {
            getActionTracker(this).deactivate()
        }
        return active
    }
}
