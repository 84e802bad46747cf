/*
 * Displays an ImagePackageItem as an image with a title and subtitle, a meta header and a
 * sponsored footer. create picks a regular or full-page layout from the view type. The click
 * listeners are set once in init and act on whichever item bind stored last.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.util.nullIfBlank
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageItemImageViewHolder private constructor(
    section: Section,
    itemView: View,
    isFullPage: Boolean,
    private val actionHandler: SectionActionHandler,
) : FeedViewHolder(itemView) {
    private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_image_image)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_image_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_item_image_subtitle)
    private val itemHeader = FeedItemMetaBinder(itemView, actionHandler, true, isFullPage)
    private val itemFooter = SponsoredItemActions(section, itemView, actionHandler, isFullPage)
    /**
     * Assigned in bind. The click listeners read it, so a click before the first bind would throw.
     */
    private lateinit var imageItem: ImagePackageItem

    init {
        itemView.setOnClickListener { actionHandler.onItemClick(imageItem.item, itemView, "layout") }
        subtitleView.setOnClickListener { imageItem.sectionLink?.let { actionHandler.openSectionLink(it) } }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        imageItem = (packageItem as ImagePackageItem)
        itemHeader.bindPackageItem(imageItem)
        val item = imageItem.item.value
        itemFooter.bind(item, imageItem.isInGroup())

        // The media view is reset before each load because a holder can be rebound to a different
        // item.
        imageView.reset()
        ImageLoader.with(itemView.context).load(imageItem.image).into(imageView)
        titleView.setTextOrHide(imageItem.title)
        // A link URL takes priority over the excerpt. The description shows only when nullIfBlank
        // yields null, and setTextOrHide receives null when both are missing.
        val description = imageItem.linkUrl?.nullIfBlank() ?: imageItem.description
        subtitleView.setTextOrHide(description)
    }

    companion object {
        /**
         * ITEM_IMAGE and ITEM_IMAGE_FULL_PAGE each pick their own layout, and any other type
         * throws IllegalArgumentException. The full-page flag passed on is true only for
         * ITEM_IMAGE_FULL_PAGE.
         */
        fun create(
            section: Section,
            viewType: FeedHeaderViewType,
            parent: ViewGroup,
            actionHandler: SectionActionHandler,
        ): PackageItemImageViewHolder =
            PackageItemImageViewHolder(
                section,
                LayoutInflater.from(parent.context).inflate(
                    when (viewType) {
                        FeedHeaderViewType.ITEM_IMAGE -> R.layout.package_item_image
                        FeedHeaderViewType.ITEM_IMAGE_FULL_PAGE -> R.layout.package_item_image_full_page
                        else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PackageItemImageViewHolder::class.java.simpleName}!")
                    },
                    parent,
                    false
                ),
                viewType == FeedHeaderViewType.ITEM_IMAGE_FULL_PAGE,
                actionHandler
            )
    }
}
