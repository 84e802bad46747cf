/*
 * Binds one storyboard card, either a section storyboard package or an ad storyboard card, into a
 * layout with a tile image, title, description, curator row, type label and an optional sponsor
 * header. bind takes the content item and a sponsor-logo image from the package, then
 * bindTileAndColors sets the text, button and background colors. The curator, meta and sponsored
 * helpers fill in the rest. contentItem and useNeutralBackground are written only by bind and are
 * read by the click listener set in init, so bind must run before the card is clicked. The
 * companion's click handlers pass their actions to the shared SectionActionHandler.
 */
package feed.cards

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads2.AuthorSectionLinkFactory
import app.ads2.SectionActionHandler
import app.util2.AndroidUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Viewholder representing a storyboard item.
 */
class PackageStoryboardItemViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: SectionActionHandler,
) : FeedViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.package_storyboard_item, parent, false
    )
) {
    /**
     * Taken from the package in bind and given to toValidItem on click; ad cards always set it to
     * false.
     */
    private var useNeutralBackground: Boolean = false
    private val tileImageView = itemView.findViewById<FLMediaView>(R.id.package_storyboard_item_image)
    private val titleView: TextView =
        itemView.findViewById(R.id.package_storyboard_item_title)
    private val descriptionView: TextView =
        itemView.findViewById(R.id.package_storyboard_item_description)

    // sponsor header
    private val sponsorHeader = itemView.findViewById<View>(R.id.package_storyboard_item_sponsor_header)
    private val sponsorBrandName = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImageView = sponsorHeader.findViewById<ImageView>(R.id.sponsored_gateway_header_image)
    private val presentedByView = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenView = sponsorHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)

    // type indicator container
    private val typeIndicatorContainer =
        itemView.findViewById<View>(R.id.package_storyboard_item_type_indicator_container)
    private val typeLabel =
        typeIndicatorContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)

    // publisher detail container
    private val publisherDetailContainer =
        itemView.findViewById<View>(R.id.package_storyboard_item_publisher_detail_container)
    private val publisherAvatarView =
        publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatedByView =
        publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curated_by)
    private val curatorNameView =
        publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)
    private val contentBackground =
        itemView.findViewById<View>(R.id.package_storyboard_item_content_background)

    private val metaBinder = FeedItemMetaBinder(
        itemView,
        actionHandler,
        true,
        true
    )

    private val sponsoredActions = SponsoredItemActions(
        section = section,
        itemView = itemView,
        actionHandler = actionHandler,
        isOverlay = true,
        alsoSetContainerGoneWhenHidingBar = true
    )

    /**
     * Being lateinit, reading this before the first bind throws
     * UninitializedPropertyAccessException, which a click on an unbound card would trigger.
     */
    private lateinit var contentItem: FeedItem

    init {
        // Registered once for the holder's lifetime; the lambda reads contentItem at click time,
        // so it always acts on the most recently bound item.
        itemView.setOnClickListener { view -> onItemClicked(this, view) }
    }

    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context: Context = itemView.context
        // The light-mode logo is chosen only when no image is passed and the device is not in
        // night mode; any non-null image selects the dark-mode logo, even in light mode.
        val imageUrl = if (image == null && !AndroidUtils.isInNightMode(context)) {
            item.sponsoredItemLogoImageUrlLightMode
        } else {
            item.sponsoredItemLogoImageUrlDarkMode
        }

        // bind sponsor image if exists, else hide
        imageUrl
            ?.toString()
            ?.let {
                sponsorImageView.visibility = View.VISIBLE
                ImageLoader.with(context)
                    .loadUrl(it)
                    .fitCenter()
                    .into(sponsorImageView)
            } ?: run {
                sponsorImageView.visibility = View.GONE
            }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorAvatar = item.authorImage
        // Without an author image the avatar is hidden, but the rest of the publisher row is still
        // shown.
        if (authorAvatar == null) {
            publisherAvatarView.visibility = View.GONE
        } else {
            publisherAvatarView.visibility = View.VISIBLE
            ImageLoader.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .loadImage(authorAvatar)
                .intoMediaView(publisherAvatarView)
        }
    }

    private fun bindCurator(
        item: FeedItem
    ) {
        val curatorName = item.authorDisplayName

        // A null or blank name hides the whole publisher row, including the avatar that
        // bindAuthorAvatar may have just made visible.
        if (curatorName.isNullOrBlank()) {
            publisherDetailContainer.visibility = View.GONE
        } else {
            publisherDetailContainer.visibility = View.VISIBLE
            val verifiedIcon =
                if (item.verifiedType != null) {
                    R.drawable.ic_verified_checkmark
                } else {
                    // A resource id of 0 sets no end drawable, which clears a checkmark left from
                    // a previous item.
                    0
                }
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                verifiedIcon,
                0
            )
            AndroidUtils.setTextOrHide(curatorNameView, curatorName)
        }
    }

    private fun bindTileAndColors(
        item: FeedItem,
        context: Context
    ) {
        // load tile image, if it exists
        val image = item.section?.tileImage
        if (image != null) {
            ImageLoader.with(context)
                .loadImage(image)
                .intoMediaView(tileImageView)
        } else {
            // Clears any tile left in the recycled view when this item has no tile image.
            tileImageView.reset()
        }

        // Non-null only when the tile image has a color hint and the render hints do not ask for a
        // neutral background. For example, a hint with prefersNeutralBackgroundColor = true gives
        // null, which means primary text, the default button tint and the default background. A
        // null render hint still passes takeIf, because null != true.
        val bgColor = image
            ?.backgroundColorHint
            ?.takeIf { item.itemRenderHints?.prefersNeutralBackgroundColor != true }

        val textColor = if (bgColor == null) {
            AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        } else {
            Color.WHITE
        }

        // set default text colors to white if the image has color, else primary
        listOf(
            curatedByView,
            presentedByView,
            curatorNameView,
            descriptionView,
            sponsorBrandName
        ).forEach { it.setTextColor(textColor) }

        // tint the open button white if the image has color, else the default button color
        sponsorOpenView.backgroundTintList =
            ColorStateList.valueOf(
                if (bgColor == null) {
                    AndroidUtils.resolveThemeColor(context, R.attr.buttonDefault)
                } else {
                    Color.WHITE
                }
            )

        // use the image's color as background if present, else the default background
        val defaultBgColor = bgColor
            ?: AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault)
        // The content area and the sponsor header get the same color, either the tile color or the
        // theme default.
        contentBackground.setBackgroundColor(defaultBgColor)
        sponsorHeader.setBackgroundColor(defaultBgColor)
    }

    override fun bind(packageItem: ListItem, section: Section) {
        val context = itemView.context
        val tileImage = when (packageItem) {
            is SectionStoryboardPackage -> {
                contentItem = packageItem.referredItem
                // Set here because the click handler reads it later; ad cards below always set it
                // to false.
                useNeutralBackground = packageItem.isInGroup()
                packageItem.sectionTileImage
            }

            is AdStoryboardCard -> {
                contentItem = packageItem.item
                useNeutralBackground = false
                packageItem.sectionImage
            }

            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }
        // Must come after contentItem is assigned in the when above, because it reads the item's
        // section tile image.
        bindTileAndColors(contentItem, context)

        titleView.text = contentItem.title
        // hide the description when a caption is present
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            AndroidUtils.setTextOrHide(descriptionView, contentItem.description)
        }

        bindAuthorAvatar(contentItem, context)
        bindCurator(contentItem)
        metaBinder.bind(contentItem)

        // Every storyboard card shows the same singular packages label, whatever its package type.
        AndroidUtils.setTextOrHide(typeLabel, context.getText(R.string.profile_metric_packages_singular))

        // Computed on each bind and captured by the listener below; if it is null, a tap on the
        // publisher row does nothing (see onSectionLinkClicked).
        val publisherSectionLink = AuthorSectionLinkFactory.createSectionLink(contentItem)

        publisherDetailContainer.setOnClickListener { view ->
            onSectionLinkClicked(
                link = publisherSectionLink,
                holder = this,
                view = view
            )
        }

        if (contentItem.isSponsoredByBrand) {
            AndroidUtils.setTextOrHide(sponsorBrandName, contentItem.sponsoredBy)
            AndroidUtils.setTextOrHide(presentedByView, context.getText(R.string.presented_by))
            // Passes the package's own image, not the section tile that bindTileAndColors loaded,
            // so the logo choice depends on the package type.
            bindSponsorLogo(image = tileImage, item = contentItem)

            val sponsorUrl = contentItem.sponsorUrl
            // For a blank URL the open button is hidden and the header listener is removed.
            // isClickable is then set false because removing the listener does not reset
            // clickability that an earlier listener switched on.
            if (!sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener { view ->
                    onSponsorClicked(
                        holder = this,
                        sponsor = sponsorUrl,
                        view = view
                    )
                }
            } else {
                sponsorOpenView.visibility = View.GONE
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            }
            sponsorHeader.visibility = View.VISIBLE
            // The second argument tells the helper whether this item is brand-sponsored; the else
            // branch below passes false.
            sponsoredActions.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            sponsoredActions.bind(contentItem, false)
        }
    }

    companion object {
        private fun onItemClicked(holder: PackageStoryboardItemViewHolder, view: View) {
            // toValidItem may return null, and in that case the tap is ignored.
            holder.contentItem
                .toValidItem(holder.useNeutralBackground)
                ?.let {
                    // The string "layout" is passed to the handler as the label for this kind of
                    // click.
                    holder.actionHandler.onItemClick(it, holder.itemView, "layout")
                }
        }

        private fun onSectionLinkClicked(
            link: ValidSectionLink?,
            holder: PackageStoryboardItemViewHolder,
            view: View
        ) {
            link?.let {
                holder.actionHandler.openSectionLink(it, "sectionLink")
            }
        }

        private fun onSponsorClicked(
            holder: PackageStoryboardItemViewHolder,
            sponsor: String,
            view: View
        ) {
            // Opens the sponsor URL captured at bind time, which is known to be non-blank when
            // this listener is set.
            holder.actionHandler.openUrl(sponsor)
        }
    }
}
