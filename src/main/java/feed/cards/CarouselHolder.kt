/*
 * Shows a horizontal carousel of section links with a title and description. The layout manager,
 * adapter and spacing decoration are set once in init. Each bind stores the section and the item
 * list in lateinit fields that the inner adapter reads directly, then refreshes the whole adapter.
 * Because the adapter is attached before any bind, a bind must happen before the RecyclerView asks
 * for a count or creates rows.
 */
package feed.cards

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import app.feed.FeedItem2
import app.feed.SectionItem
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class CarouselHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_franchise_carousel_gateway, parent, false)) {
    /**
     * The pixel size is resolved on the first decoration pass and reused after that.
     */
    private val spacing by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_12)
    }
    private lateinit var sectionLinkItems: List<FeedItem2<FeedItem>>
    private lateinit var section: Section
    private val adapter = CarouselAdapter()

    private val titleView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.package_franchise_carousel_description)
    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.package_franchise_carousel_item_list)

    inner class CarouselAdapter : RecyclerView.Adapter<FranchiseCarouselViewHolder>() {
        // One flag covers the whole list. It is true when any item is a profile or topic link, and
        // it is passed to every row.
        private var hasProfileOrTopic = false

        // Rows are created with the section from the latest bind.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FranchiseCarouselViewHolder.create(section, parent)

        override fun onBindViewHolder(holder: FranchiseCarouselViewHolder, position: Int) {
            holder.bind(sectionLinkItems[position], actionHandler, hasProfileOrTopic, "ngl_carousel")
        }

        fun setHasProfileOrTopic(hasProfileOrTopic: Boolean) {
            this.hasProfileOrTopic = hasProfileOrTopic
        }

        override fun getItemCount() = sectionLinkItems.size

    }

    init {
        with(recyclerView) {
            layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
            adapter = this@CarouselHolder.adapter

            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // The first item gets spacing on its left, and every item gets it on its
                    // right. With a spacing of 12px the row reads 12, item, 12, item, 12, so the
                    // gaps stay equal.
                    if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.left = spacing
                    }
                    outRect.right = spacing
                }
            })
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        this.section = section
        val carouselItem = packageItem as FranchiseCarouselItem
        AndroidUtils.setTextOrHide(titleView, carouselItem.title)
        AndroidUtils.setTextOrHide(descriptionView, carouselItem.text)


        // This is a second cast, so the carousel item must also implement FeedItemsProvider or
        // this line throws.
        sectionLinkItems = (packageItem as FeedItemsProvider).items

        val hasProfileOrTopic = sectionLinkItems.any { item ->
            item is SectionItem<*> && (item.feedType == "profile" || item.feedType == "topic")
        }

        adapter.setHasProfileOrTopic(hasProfileOrTopic)
        // The whole list is refreshed because both the items and the shared flag may change on
        // each bind.
        adapter.notifyDataSetChanged()
    }
}
