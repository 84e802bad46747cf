/*
 * Renders one storyboard feed entry as a carousel page, with a tile image, title, description,
 * author row, item-type label, pinned marker and action bar, plus a sponsor header for
 * brand-sponsored entries. bind stores the section and item and resolves the entry that is
 * actually drawn: the referenced item when there is one, otherwise the item itself. It then passes
 * that entry through the setup helpers, which choose colors, images and click targets. The
 * late-initialised section and item fields are read by every later call, so bind must run before
 * getItem, trackImpression or the sponsor helpers. Once attached to a window, the view follows pin
 * changes for its item through the section.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.CarouselPage
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.tag.PinnedItemTag
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.LinkRouter
import flipboard.model.FeedItem
import flipboard.service.FeedAdManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.ads2.ActionTracker
import app.ads2.AuthorSectionLinkFactory
import app.ads2.IntentLauncher

class StoryboardItemView(context: Context) : ConstraintLayout(context), ItemView, CarouselPage {
    private val rootView
            = LayoutInflater.from(context).inflate(R.layout.storyboard_item, this)
    private val mediaView: FLMediaView = findViewById(R.id.storyboard_item_image)
    private val titleView: TextView = findViewById(R.id.storyboard_item_title)
    private val descriptionView: TextView = findViewById(R.id.storyboard_item_description)
    private val pinnedTag: PinnedItemTag = findViewById(R.id.storyboard_item_pinned_tag)

    private val sponsoredHeader: View = rootView.findViewById(R.id.sponsored_storyboard_header)
    /**
     * Header lookups search only inside their container view, so matching ids elsewhere in the
     * layout are not picked up.
     */
    private val brandNameView: TextView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_brand_name)
    private val headerImageView: ImageView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_image)
    private val presentedByView: TextView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenView: View = sponsoredHeader.findViewById(R.id.sponsored_gateway_open_sponsor_view)

    private val headerDetailContainer: View = rootView.findViewById(R.id.storyboard_item_header_detail_container)
    private val itemTypeView: TextView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)

    private val publisherDetailContainer: View = rootView.findViewById(R.id.storyboard_item_publisher_detail_container)
    private val publisherAvatarView: FLMediaView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curated_by)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)
    private val contentBackground: View = findViewById(R.id.storyboard_item_content_background)

    private val actionBar: ItemActionBar = findViewById(R.id.storyboard_item_action_bar)

    private val layoutCuratedByColors: ColorStateList = curatedByView.textColors
    private val layoutPresentedByColors: ColorStateList = presentedByView.textColors
    private val layoutCuratorNameColors: ColorStateList = curatorNameView.textColors
    private val layoutDescriptionColors: ColorStateList = descriptionView.textColors
    private val layoutBrandNameColors: ColorStateList = brandNameView.textColors
    private val layoutSponsorOpenTint: ColorStateList? = sponsorOpenView.backgroundTintList

    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * contentItem is item.refersTo when set, otherwise item; item keeps the wrapper, which
     * supplies pinning, ad data and getItem.
     */
    private lateinit var contentItem: FeedItem

    private fun setupSponsoredLogo() {
        // The color hint and neutral preference are read from contentItem, as for the tile
        // background, and the logo URLs come from contentItem.
        val backgroundColorHint = contentItem.section?.tileImage?.backgroundColorHint
                ?.takeIf { contentItem.itemRenderHints?.prefersNeutralBackgroundColor != true }
        // The dark-mode logo is used on colored tiles and in night mode
        val imageUrlString = if (backgroundColorHint != null || AndroidUtils.isInNightMode(context))
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        else
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        if (imageUrlString != null) {
            headerImageView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .loadUrl(imageUrlString)
                    .fitCenter()
                    .intoImageView(headerImageView)
        } else {
            // When the chosen mode has no URL the image is hidden; the other mode's URL is not
            // tried.
            headerImageView.visibility = View.GONE
        }
    }

    private fun onSponsorClick(view: View) {
        // With clickout enabled, the sponsor URL goes to an external app, and the activity starts
        // only if some app resolves the intent; otherwise the tap does nothing.
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
            if (intent.resolveActivity(context.packageManager) != null) {
                ActionTracker.getActivity(this).startActivity(intent)
            }
        } else {
            // Without clickout, the URL is opened through IntentLauncher with the label "layout".
            IntentLauncher.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    private fun onAuthorDetailClick(sectionLink: ValidSectionLink?, view: View) {
        // A null link, as when no author section could be built, makes the tap a no-op.
        if (sectionLink != null) {
            val router = LinkRouter.fromSectionLink(sectionLink)
            router.startActivity(context, "sectionLink")
        }
    }

    private fun setupAuthorAvatar(contentItem: FeedItem) {
        val authorImage = contentItem.authorImage
        if (authorImage == null) {
            publisherAvatarView.visibility = View.GONE
        } else {
            publisherAvatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_default)
                    .loadImage(authorImage)
                    .into(publisherAvatarView)
        }
    }

    private fun setupAuthorDetailClickListener(sectionLink: ValidSectionLink?) {
        // Setting the listener replaces any earlier one, so a rebound view routes taps to the
        // newest link.
        publisherDetailContainer.setOnClickListener {
            onAuthorDetailClick(sectionLink, it)
        }
    }

    private fun setupAuthorName(item: FeedItem) {
        // Passing 0 as the end drawable clears a checkmark left over from an earlier bind.
        val drawableEnd = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableEnd, 0)
        AndroidUtils.setTextOrHide(curatorNameView, item.authorDisplayName)
    }

    private fun setupTileImage(item: FeedItem) {
        val tileImage = item.section?.tileImage
        if (tileImage != null) {
            mediaView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context).loadImage(tileImage).into(mediaView)
        } else {
            mediaView.visibility = View.INVISIBLE
        }

        // The hint becomes the background only when render hints do not ask for neutral. A missing
        // hint, or prefersNeutralBackgroundColor true, yields null and falls back to the theme
        // background.
        val backgroundColor = when {
            tileImage?.backgroundColorHint != null && item.itemRenderHints?.prefersNeutralBackgroundColor != true ->
                tileImage.backgroundColorHint
            else -> null
        }
        // Inverted action bar colors go with a colored background.
        actionBar.setInverted(backgroundColor != null)

        // Theme text and button colors are applied only on the neutral background; on a colored
        // tile the layout's own colors are used.
        if (backgroundColor == null) {
            val textColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
            curatedByView.setTextColor(textColor)
            presentedByView.setTextColor(textColor)
            curatorNameView.setTextColor(textColor)
            descriptionView.setTextColor(textColor)
            brandNameView.setTextColor(textColor)
            sponsorOpenView.backgroundTintList = ColorStateList.valueOf(
                    AndroidUtils.resolveThemeColor(context, R.attr.buttonDefault))
        } else {
            curatedByView.setTextColor(layoutCuratedByColors)
            presentedByView.setTextColor(layoutPresentedByColors)
            curatorNameView.setTextColor(layoutCuratorNameColors)
            descriptionView.setTextColor(layoutDescriptionColors)
            brandNameView.setTextColor(layoutBrandNameColors)
            sponsorOpenView.backgroundTintList = layoutSponsorOpenTint
        }

        // The content area and sponsor header share one color so the header matches the card body.
        val computedBackgroundColor = backgroundColor
                ?: AndroidUtils.resolveThemeColor(context, R.attr.backgroundDefault)
        contentBackground.setBackgroundColor(computedBackgroundColor)
        sponsoredHeader.setBackgroundColor(computedBackgroundColor)
    }

    override fun setTopOffset(offset: Int): Boolean {
        (mediaView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = offset
        return true
    }

    /**
     * An impression is logged only when the page is being added and the wrapper carries an ad, and
     * true is returned then. Otherwise added is echoed, so a page without an ad reports true on
     * add and false on removal.
     */
    override fun setActive(added: Boolean): Boolean {
        val ad = item.adHolder?.ad
        if (added && ad != null) {
            FeedAdManager.logImpression(
                    item.impressionValue,
                    FeedAdManager.AdEvent2.IMPRESSION,
                    ad.impression_tracking_urls,
                    ad,
                    this)
            return true
        }
        return added
    }

    override fun getItem() = item

    override fun getView() = this

    override fun bind(contextSection: Section?, section: Section?, item: FeedItem?) {
        // A null section leaves the view unchanged; a null item stores only the section.
        if (section == null) return
        this.section = section
        if (item == null) return
        this.item = item
        contentItem = item.refersTo ?: item
        val isSponsoredItem = contentItem.isSponsoredStoryboard
        // Promoted means a sponsored storyboard that is not brand-sponsored; this flag switches
        // the type label to the promoted text.
        val isPromotedStoryboard = isSponsoredItem && !contentItem.isSponsoredByBrand
        val authorSectionLink = AuthorSectionLinkFactory.createSectionLink(contentItem)

        setupTileImage(contentItem)
        titleView.text = contentItem.title
        // A non-blank caption hides the description instead of showing either one.
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            AndroidUtils.setTextOrHide(descriptionView, contentItem.description)
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem, this)
        AndroidUtils.setTextOrHide(
                itemTypeView,
                if (isPromotedStoryboard) context.getText(R.string.promoted_storyboard)
                else context.getText(R.string.profile_metric_packages_singular))
        setupAuthorDetailClickListener(authorSectionLink)
        // Pin state comes from the wrapper item, and the observer set up in onAttachedToWindow
        // updates it later.
        pinnedTag.visibility = if (item.pinned) View.VISIBLE else View.GONE

        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.visibility = View.VISIBLE
            AndroidUtils.setTextOrHide(brandNameView, contentItem.sponsoredBy)
            AndroidUtils.setTextOrHide(presentedByView, context.getText(R.string.presented_by))
            setupSponsoredLogo()
            // The open-sponsor view and the header click listener are enabled only when the
            // sponsor URL is non-blank.
            if (!contentItem.sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsoredHeader.setOnClickListener { onSponsorClick(it) }
            } else {
                sponsorOpenView.visibility = View.GONE
                sponsoredHeader.setOnClickListener(null)
            }
        } else {
            sponsoredHeader.visibility = View.GONE
        }
    }

    override fun isFullWidth() = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both lateinit fields are checked because a view attached before a full bind has no
        // section or item, and reading them would throw.
        if (this::section.isInitialized && this::item.isInitialized) {
            // The callback receives the item's current pinned flag and shows or hides the tag to
            // match.
            section.observeItemBinding(this, item.id).subscribe {
                pinnedTag.visibility = if (it) View.VISIBLE else View.GONE
            }
        }
    }
}
