/*
 * Binds a package cover header card in the feed: an optional image with attribution, the title, an
 * author avatar and byline, an optional follow button, a linkified description and two corner
 * brackets. Views are looked up once at construction, and bind fills them from a CoverHeaderItem
 * that it also keeps in packageItem. The author-row click listener reads that stored item, so bind
 * must run before the row can be clicked. Author taps and description links are both routed to
 * actionHandler.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.ads2.authorByline
import app.ads2.linkifySectionLinks
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)),
    ActivePageRecyclerViewWrapper.ActivePage {

    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val imageAttribution: TextView = itemView.findViewById(R.id.package_header_image_attribution)
    private val title: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestamp: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitle: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val topLeftBracket: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val bottomRightBracket: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    /**
     * Assigned on each bind and read later by onAuthorClick; bind casts its ListItem to this type,
     * so any other item type throws ClassCastException.
     */
    private lateinit var packageItem: CoverHeaderItem

    init {
        authorContainer.setOnClickListener { onAuthorClick(it) }
    }

    private fun onAuthorClick(v: View) {
        // Does nothing when the package has no section link; otherwise the link is opened with the
        // "package_author" source tag.
        packageItem.sectionLink?.also { actionHandler.openSectionLink(it, "package_author") }
    }

    override fun bind(item: ListItem, section: Section) {
        packageItem = item as CoverHeaderItem
        val context = itemView.context

        // Both branches set visibility explicitly because a recycled holder may still show the
        // image state of the item it bound before.
        if (packageItem.image == null) {
            imageContainer.visibility = View.GONE
            imageAttribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.from(context).load(packageItem.image).into(image)

            // show image attribution if provided & adjust header bottom margin to account
            imageAttribution.visibility = View.VISIBLE
            // Attribution was just forced to VISIBLE, so the margin check below reflects only what
            // setTextOrHide leaves after receiving the formatted text or null.
            AndroidUtils.setTextOrHide(
                imageAttribution,
                packageItem.imageAttribution?.let { url -> context.getString(R.string.section_cover_photo_attribution_format, url) })
            (imageContainer.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // With the attribution showing, the margin is 0 so the attribution sits directly
                // under the image; without it, the container gets the spacing_16 dimension in
                // pixels as its gap.
                bottomMargin = if (imageAttribution.visibility == View.VISIBLE)
                    0 else context.resources.getDimensionPixelSize(R.dimen.spacing_16)
            }.also { imageContainer.layoutParams = it }
        }

        title.text = packageItem.title

        // avatar (default avatar as placeholder; hidden when there is no header image)
        packageItem.headerImage?.let { headerImage ->
            avatar.visibility = View.VISIBLE
            ImageLoader.from(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(headerImage)
                .into(avatar)
        } ?: run { avatar.visibility = View.GONE }

        // Throws if the cover item's value is not a FeedItem.
        val item = packageItem.coverItem.value as FeedItem

        // Add verification marker drawable to end, if applicable
        val textColorPrimary = AndroidUtils.resolveThemeColor(context, R.attr.textSecondaryOld)
        // Only the end slot is used; passing 0 clears a checkmark left over from a previous bind.
        author.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0, 0)
        AndroidUtils.setTextOrHide(author, item.authorByline(
            context, textColorPrimary, FlipboardManager.instance.mediumTypeface))

        // Hide timestamp
        timestamp.visibility = View.GONE

        // Set up author follow button
        val authorSectionLink = item.authorSectionLink
        // Null whenever the item has no author section link, which also hides the follow button.
        val authorSection = authorSectionLink?.let { FlipboardManager.instance.currentUser.sectionForLink(it) }
        // Three conditions must all hold: the package allows the button, the author section
        // resolves, and the user does not already follow that author.
        if (packageItem.shouldShowAuthorFollowButton() && authorSection != null && !authorSection.isFollowedAuthor) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            // Ties the follow action to the feed currently being shown.
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }

        // Linkify description
        // may be null for packages with no description; hide in that case
        val excerpt = packageItem.description?.linkifySectionLinks(
            null, AndroidUtils.getColorById(context, R.color.brand_red)
        ) { link -> actionHandler.openSectionLink(link) }
        AndroidUtils.setTextOrHide(subtitle, excerpt)

        // The corner brackets are only shown for non-compact headers
        val showCornerBrackets = !packageItem.shouldHideBrackets()
        // Both brackets use the same flag, so they always appear or disappear together.
        topLeftBracket.visibility = if (showCornerBrackets) View.VISIBLE else View.GONE
        bottomRightBracket.visibility = if (showCornerBrackets) View.VISIBLE else View.GONE
    }
}
