/*
 * Binds a card that promotes one section. bind casts the list item to FranchiseSingleItem and does
 * nothing more unless its gatewayItem is a SectionItem. In that case it loads the tile image, sets
 * the tile's click handler and fills the header. The section's feedType then chooses the tile's
 * aspect ratio through setTileAspectRatio. A branch on the same feedType decides which of the type
 * label, indicator, description, avatar and byline views are shown. loadAuthorAvatar is shared by
 * the profile, magazine and bundle branches. All view references are looked up once when the
 * holder is built and are reused on every bind.
 */
package feed.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads2.SectionActionHandler
import app.ads2.formatHashPrefix
import app.feed.FeedItem2
import app.feed.SectionItem
import app.util.StringFormatter
import app.util2.AndroidUtils
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The layout is inflated with attachToRoot false. parent only supplies the context and layout
 * params, and attaching the view is left to whoever holds it.
 */
class SingleGatewayItemHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_group_gateway_item_single, parent, false)
) {

    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_franchise_single_gateway_item_tile_image)
    private val typeIndicatorImage: ImageView = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val headerText: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_header)
    private val typeText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleText: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_title)
    private val descriptionText: TextView = itemView.findViewById(R.id.package_franchise_single_gateway_item_description)
    private val authorDetailContainer: LinearLayout = itemView.findViewById(R.id.package_franchise_single_gateway_item_author_detail_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)

    /**
     * A non-null image makes the avatar visible again before the circle-cropped load. null sets it
     * to GONE, so a bind without an avatar hides one that an earlier bind showed.
     */
    private fun loadAuthorAvatar(image: ValidImage?, context: Context) {
        if (image != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                .circleCrop()
                .load(image)
                .into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    // Topics and profiles get a square tile, every other type a 4:5 one
    private fun setTileAspectRatio(feedType: String?) {
        // A null feedType returns without touching the layout params, so the tile keeps whatever
        // ratio it had before.
        feedType?.let {
            when (it) {
                "profile",
                "topic" -> {
                    // The cast assumes the tile sits in a ConstraintLayout and throws
                    // ClassCastException otherwise. The ratio string is read as width:height.
                    val layoutParams: ConstraintLayout.LayoutParams = tileImage.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.dimensionRatio = "1:1"
                }
                else -> {
                    val layoutParams: ConstraintLayout.LayoutParams = tileImage.layoutParams as ConstraintLayout.LayoutParams
                    // With the height as the constrained side, a 400px-wide tile becomes 500px
                    // tall.
                    layoutParams.dimensionRatio = "4:5"
                }
            }
        }
    }

    /**
     * The unchecked cast throws ClassCastException for any item other than FranchiseSingleItem. A
     * gatewayItem that is not a SectionItem leaves every view as it was.
     */
    override fun bind(packageItem: ListItem, section: Section) {
        packageItem as FranchiseSingleItem

        val gatewayItem: FeedItem2<FeedItem> = packageItem.gatewayItem

        if (gatewayItem is SectionItem) {
            val context = itemView.context

            ImageLoader.newBuilder(context)
                .load(gatewayItem.image)
                .into(tileImage)

            // The lambda captures this bind's gatewayItem and replaces the previous listener, so a
            // click reports the item currently shown, with the string "layout" passed to
            // onItemClick.
            tileImage.setOnClickListener {
                actionHandler.onItemClick(gatewayItem, itemView, "layout")
            }

            // The header shows the franchise's title from the package item, not the section's own
            // title.
            AndroidUtils.setTextOrHide(headerText, packageItem.title)

            // Only the magazine, bundle and fallback branches put this description in
            // descriptionText. The profile branch shows the same text as the byline instead.
            val description = (gatewayItem.value as FeedItem).description
            val item = gatewayItem as SectionItem

            val avatar = item.authorImage
            val feedType = item.feedType

            // Runs for every feedType, before the branch below.
            setTileAspectRatio(feedType)

            when (feedType) {
                // Without a feed type the views keep their current state
                null -> {}
                "topic" -> {
                    typeIndicatorImage.visibility = View.GONE
                    authorDetailContainer.visibility = View.GONE
                    descriptionText.visibility = View.GONE

                    // Topic titles go through formatHashPrefix and are assigned directly, so this
                    // line does not change the title view's visibility.
                    titleText.text = item.title.formatHashPrefix()
                    AndroidUtils.setTextOrHide(typeText, context.getString(R.string.section_gateway_type_topic))
                }
                "profile" -> {
                    authorDetailContainer.visibility = View.VISIBLE
                    typeIndicatorImage.visibility = View.GONE
                    descriptionText.visibility = View.GONE

                    AndroidUtils.setTextOrHide(titleText, item.title)
                    // getText, unlike getString, keeps any styling in the string resource.
                    AndroidUtils.setTextOrHide(typeText, context.getText(R.string.section_gateway_type_profile))

                    loadAuthorAvatar(avatar, context)

                    // For profiles the byline carries the item's description rather than an author
                    // name.
                    AndroidUtils.setTextOrHide(authorByline, (gatewayItem.value as FeedItem).description)
                }
                "magazine" -> {
                    AndroidUtils.setTextOrHide(titleText, item.title)
                    AndroidUtils.setTextOrHide(typeText, context.getString(R.string.section_gateway_type_magazine))
                    authorDetailContainer.visibility = View.VISIBLE
                    AndroidUtils.setTextOrHide(descriptionText, description)

                    loadAuthorAvatar(avatar, context)

                    // With an author name, the byline is the toc_magazine_byline template
                    // formatted with that name. Without one, the whole author row is hidden,
                    // including the avatar that loadAuthorAvatar may have just shown.
                    item.authorName?.let {
                        AndroidUtils.setTextOrHide(authorByline, StringFormatter.format(itemView.context.getString(R.string.toc_magazine_byline), it))
                    } ?: run {
                        authorDetailContainer.visibility = View.GONE
                    }
                }
                "bundle" -> {
                    AndroidUtils.setTextOrHide(titleText, item.title)
                    // Bundles use the singular packages metric string as their type label.
                    // Otherwise they are laid out like magazines.
                    AndroidUtils.setTextOrHide(typeText, context.getText(R.string.profile_metric_packages_singular))
                    authorDetailContainer.visibility = View.VISIBLE
                    AndroidUtils.setTextOrHide(descriptionText, description)

                    loadAuthorAvatar(avatar, context)

                    item.authorName?.let {
                        AndroidUtils.setTextOrHide(authorByline, StringFormatter.format(itemView.context.getString(R.string.toc_magazine_byline), it))
                    } ?: run {
                        authorDetailContainer.visibility = View.GONE
                    }
                }
                else -> {
                    // Any other feed type shows only the title and description. The type label,
                    // indicator and author row are all hidden.
                    typeIndicatorImage.visibility = View.GONE
                    authorDetailContainer.visibility = View.GONE
                    typeText.visibility = View.GONE

                    AndroidUtils.setTextOrHide(titleText, item.title)
                    AndroidUtils.setTextOrHide(descriptionText, description)
                }
            }
        }
    }
}
