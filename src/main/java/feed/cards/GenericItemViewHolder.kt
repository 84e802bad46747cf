/*
 * Binds a post package item to one of three inflated card layouts. It fills the image area,
 * paywall badge, numbered title, excerpt, publisher avatar and byline. The companion factory picks
 * the layout from the view type and derives the overlay and small-size flags from it. The
 * constructor looks up the views, some of which are absent in some layouts, and wires the click
 * listeners. Each bind call then stores the item, hands it to three helper binders and updates
 * every view from it, so views are reset on each bind.
 */
package feed.cards

import app.ads2.ArticleTextFormatter
import app.ads2.SectionActionHandler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import feed.cards.FeedHeaderViewType
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyResourceIntFromViewHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.feed.YoutubeVideoItem
import app.feed.AuthorInfo
import app.feed.PlayableItem
import app.util2.AndroidUtils

/**
 * isOverlay is true only for the full-page layout and isSmallSize only for the small one. Both are
 * fixed for the holder's lifetime.
 */
class GenericItemViewHolder private constructor(
    section: Section, itemView: View,
    private val isOverlay: Boolean,
    private val isSmallSize: Boolean,
    private val actionHandler: SectionActionHandler
) : FeedViewHolder(itemView) {

    /**
     * Set on every bind. The click listeners read it, so a click that arrives before the first
     * bind finds it uninitialized.
     */
    private lateinit var genericItem: PostPackageItem

    /**
     * Nullable views exist only in some layouts, and every use goes through a safe call. The views
     * typed as non-null must be present in all three layouts.
     */
    private val aspectRatioFrame: FixedAspectRatioFrameLayout? =
        itemView.findViewById(R.id.package_item_generic_image_aspect_ratio_frame_layout)
    private val smallImageContainer: View? =
        itemView.findViewById(R.id.package_item_generic_small_image_container)
    private val imageGroup: FLMediaViewGroup? =
        itemView.findViewById(R.id.package_item_generic_image_group)
    private val imageBackground: FLMediaView? =
        itemView.findViewById(R.id.package_item_generic_image_background)
    private val paywallIndicator: PaywallIndicatorView =
        itemView.findViewById(R.id.package_item_generic_paywall_indicator)
    private val titleView: TextView =
        itemView.findViewById(R.id.package_item_generic_title)
    private val excerptView: TextView? =
        itemView.findViewById(R.id.package_item_generic_excerpt)
    private val publisherAvatar: FLMediaView =
        itemView.findViewById(R.id.package_item_generic_publisher_avatar)
    private val publisherName: TextView =
        itemView.findViewById(R.id.package_item_generic_publisher_name)
    /**
     * Resolved lazily on first use, which happens only when a numbered title is built.
     */
    private val brandRedColor: Int by lazyResourceIntFromViewHolder(R.color.brand_red)
    private val whiteColor: Int = AndroidUtils.getColorById(itemView.context, R.color.white)

    /**
     * Helper binders share this itemView and receive the item on each bind. The media binder gets
     * the whole package item, the meta binder the item value and group flag, and the actions
     * binder the raw item.
     */
    private val mediaBinder = FeedItemMetaBinder(itemView, actionHandler, true, isOverlay)
    private val metaBinder = SponsoredItemActions(section, itemView, actionHandler, isOverlay)
    private val actionsBinder = PlaybackItemViewHolder(itemView, actionHandler)

    init {
        // The whole card reports an item click with the "layout" source tag. Tapping the avatar
        // opens the section link only when the current item has one.
        itemView.setOnClickListener {
            actionHandler.onItemClick(genericItem.item, itemView, "layout")
        }
        publisherAvatar.setOnClickListener {
            genericItem.sectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        val packageItem = packageItem as PostPackageItem
        genericItem = packageItem
        mediaBinder.bindPackageItem(packageItem)

        // The meta binder must run before the avatar logic below, because that logic reads its
        // isAuthorShown.
        val item = genericItem.item.value
        metaBinder.bind(item, genericItem.isInGroup())
        actionsBinder.setAudioItem(genericItem.item)

        // Playable items get a square frame (1:1). All others get a wider 1.7778:1 frame.
        aspectRatioFrame?.setAspectRatio(if (packageItem.item is PlayableItem) {
            1f
        } else {
            1.7778f
        })

        val context = itemView.context
        val imageBackground = imageBackground
        // A layout with a single background image loads only the first image. Otherwise all images
        // go into the media group.
        if (imageBackground != null) {
            ImageLoader.newBuilder(context)
                .loadValidImage(packageItem.images?.firstOrNull())
                .into(imageBackground)
        } else {
            val mediaItems = packageItem.images?.map {
                FLMediaViewGroup.MediaItem.ValidImageItem(it)
            }
            // With no images, either null or an empty list, the image areas are hidden and the
            // excerpt gets 4 lines instead of 2 to fill the space.
            if (mediaItems.isNullOrEmpty()) {
                excerptView?.maxLines = 4
                aspectRatioFrame?.visibility = View.GONE
                smallImageContainer?.visibility = View.GONE
            } else {
                excerptView?.maxLines = 2
                aspectRatioFrame?.visibility = View.VISIBLE
                smallImageContainer?.visibility = View.VISIBLE
                imageGroup?.setItems(mediaItems, null, null)
            }
        }

        // The badge is shown whenever the item reports isEnabled, and its variant follows the
        // holder's overlay and size flags.
        paywallIndicator.visibility = if (packageItem.item.isEnabled) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(isOverlay)
        paywallIndicator.useSmallVariant = isSmallSize

        // With number 3 and subtitle "Foo", the title becomes "3. Foo". The span covers only
        // indices 0 to 3. SPAN_INCLUSIVE_EXCLUSIVE keeps the subtitle appended at the span's end
        // from taking the brand colour.
        val titleText = if (null == packageItem.number) {
            packageItem.subtitle
        } else {
            SpannableStringBuilder().run {
                val highlightSpan = ForegroundColorSpan(getBrandColor())
                val current = length
                append("${packageItem.number}. ")
                setSpan(highlightSpan, current, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                append(packageItem.subtitle)
                // Copies the builder into an immutable spanned string before it is set on the
                // view.
                SpannedString(this)
            }
        }
        titleView.text = titleText

        excerptView?.let {
            // Only the large layout shows the byline in the excerpt view. Every other view type
            // hides it.
            when (genericItem.viewType) {
                FeedHeaderViewType.ITEM_POST_LARGE -> {
                    AndroidUtils.setTextOrHide(it, packageItem.byline)
                }
                else -> it.visibility = View.GONE
            }
        }

        val sectionLinkIcon = packageItem.sectionLink?.image
        // The avatar is hidden when there is no icon or when the meta binder already shows an
        // author, so the two are never both visible.
        if (sectionLinkIcon == null || metaBinder.isAuthorShown()) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE

            ImageLoader.newBuilder(context)
                .loadValidImage(sectionLinkIcon)
                .withPlaceholderRes(R.drawable.avatar_default)
                .clearOptions()
                .into(publisherAvatar)
        }

        // The byline text is white on the full-page overlay and otherwise uses the theme's primary
        // text colour. Tapping a section link inside it opens that link through the action
        // handler.
        publisherName.text = ArticleTextFormatter.buildByline(
                context,
                packageItem.sectionLink,
                packageItem.domain,
                item.itemPrice,
                if (isOverlay) whiteColor else {
                    AndroidUtils.themeColorAttr(context, R.attr.textPrimary)
                },
                FlipboardManager.instance.regularTypeface,
                genericItem.item is YoutubeVideoItem,
                (genericItem.item as? AuthorInfo)?.authorName,
        ) { sectionLink -> actionHandler.openSectionLink(sectionLink) }

        // A resource id of 0 removes the drawable, so the bolt icon is cleared on rebinding for
        // items that are not high quality.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
            if (packageItem.highQuality) R.drawable.ic_redbolt else 0, 0, 0, 0
        )
    }

    /**
     * Delegates to the paywall badge, which decides by itself whether a hint is due.
     */
    fun refreshPaywall() {
        paywallIndicator.showHintIfNeeded()
    }

    private fun getBrandColor(): Int {
        return brandRedColor
    }

    companion object ViewHolderFactory {
        fun create(
                section: Section,
                viewType: FeedHeaderViewType, parent: ViewGroup,
                actionHandler: SectionActionHandler
        ): GenericItemViewHolder {
            // Medium and large share one layout, and bind tells them apart only by the view type,
            // which controls excerpt visibility. Any other view type throws.
            val layoutId = when (viewType) {
                FeedHeaderViewType.ITEM_POST_SMALL -> R.layout.package_item_generic_small
                FeedHeaderViewType.ITEM_POST_MEDIUM, FeedHeaderViewType.ITEM_POST_LARGE -> {
                    R.layout.package_item_generic_medium_or_large
                }
                FeedHeaderViewType.ITEM_POST_FULL_PAGE -> R.layout.package_item_generic_full_page
                else -> {
                    throw IllegalArgumentException(
                        "View type ($viewType) is not supported by ${GenericItemViewHolder::class.java.simpleName}!"
                    )
                }
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return GenericItemViewHolder(
                section, view,
                viewType == FeedHeaderViewType.ITEM_POST_FULL_PAGE,
                viewType == FeedHeaderViewType.ITEM_POST_SMALL,
                actionHandler
            )
        }
    }
}
