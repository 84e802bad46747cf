/*
 * Binds a packaged section tile. bind stores the SectionItem and passes it to the author
 * binder. It passes the item's FeedItem value to the sponsored-actions binder. It then loads the
 * thumbnail, title, optional circular avatar and section key. The click listener set in init reads
 * the stored item, so it relies on bind having run first.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionItemHolder(section: Section, parent: ViewGroup, actionHandler: SectionActionHandler)
    : PackageItemViewHolder(LayoutInflater.from(parent.context)
    .inflate(R.layout.package_item_section, parent, false)) {
    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val titleText: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatarImage: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val authorText: TextView = itemView.findViewById(R.id.package_item_section_author)
    private val sectionItemBinder = SponsoredItemActions(section, itemView, actionHandler, false)
    private val authorBinder = FeedItemMetaBinder(itemView, actionHandler, true, false)
    /**
     * Reading this before the first bind throws UninitializedPropertyAccessException, which is why
     * the click listener depends on bind.
     */
    private lateinit var sectionItem: SectionItem

    init {
        itemView.setOnClickListener {
            actionHandler.onItemClick(sectionItem.item, itemView, "layout")
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        packageItem as SectionItem
        sectionItem = packageItem
        authorBinder.bindPackageItem(packageItem)
        // Assumes the packaged item is a SectionItem wrapping a FeedItem; either cast throws
        // otherwise.
        val item = sectionItem.item as app.feed.SectionItem<*>
        val value = item.value as FeedItem
        sectionItemBinder.bind(value, sectionItem.isInGroup())

        val context = itemView.context
        ImageLoader.newBuilder(context)
                .load(packageItem.thumbnail)
                .into(tileImage)

        titleText.text = packageItem.title

        val avatarImageUrl = packageItem.avatar
        // A null avatar hides the view. Otherwise the view is made visible again, because an
        // earlier bind may have hidden it, and avatar_default is passed as the placeholder.
        if (avatarImageUrl == null) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            ImageLoader
                    .newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_default)
                    .load(avatarImageUrl)
                    .into(avatarImage)
        }

        // The section key fills the author text slot.
        AndroidUtils.setTextOrHide(authorText, packageItem.sectionKey)
    }
}
