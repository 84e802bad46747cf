/*
 * Binds a home-carousel cover card that shows one large main item and two smaller items, all from
 * one inflated layout. The constructor makes its choices once, from the parent section or from the
 * card's own section when there is no parent. It decides whether the section actions button shows
 * and which icon it uses, and it wires click listeners that read the current item only when
 * clicked. bind casts the list item, fills the main views from the first sorted item and passes
 * the next two to SmallItemHolder instances; both paths end in updateDetailViews. While attached
 * to a window, the card listens for seen-message events and may show a personalize tip anchored on
 * the section actions button.
 */
package feed.cards

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.ads2.SectionActionHandler
import app.ads2.UserCommsManager
import app.util.AgentInfoHolder
import app.util2.AndroidUtils
import com.flipboard.data.models.ValidImage
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
class CarouselCoverHolder(
        parent: ViewGroup,
        parentSection: Section?,
        section: Section,
        private val actionHandler: SectionActionHandler
) : PackageItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_item_home_carousel_cover, parent, false)
) {

    /**
     * Set on every bind. The listeners made in init read it only when clicked, so bind must run
     * before any click.
     */
    private lateinit var mainItem: PackageItemInfo

    private val logo = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_logo)
    private val sectionActions = itemView.findViewById<ImageView>(R.id.package_item_home_carousel_cover_section_actions)
    private val mainItemView = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_item)
    private val mainImage = itemView.findViewById<FLMediaView>(R.id.package_item_home_carousel_cover_main_image)
    private val videoIcon = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_video_icon)
    private val playbackDuration =
            itemView.findViewById<TextView>(R.id.package_item_home_carousel_cover_main_playback_duration)
    private val title = itemView.findViewById<TextView>(R.id.package_item_home_carousel_cover_main_title)
    private val publisherAvatar =
            itemView.findViewById<FLMediaView>(R.id.package_item_home_carousel_cover_main_publisher_avatar)
    private val publisherName =
            itemView.findViewById<TextView>(R.id.package_item_home_carousel_cover_main_publisher_name)
    private val overflow = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_overflow)

    private val paywallIndicator = itemView.findViewById<PaywallIndicatorView>(R.id.package_item_home_carousel_cover_paywall_indicator)
    private val storyboardDetailContainer =
        itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_storyboard_detail_container)
    private val itemTypeText = storyboardDetailContainer.findViewById<TextView>(
        R.id.package_franchise_carousel_item_type
    )
    private val curatedByView = itemView.findViewById<View>(R.id.package_item_home_carousel_cover_main_curated_by)

    private val leftItem = SmallItemHolder(itemView.findViewById(R.id.package_item_home_carousel_cover_left_item))
    private val rightItem = SmallItemHolder(itemView.findViewById(R.id.package_item_home_carousel_cover_right_item))

    init {
        // Falls back to the card's own section, so every choice below works on one non-null
        // section.
        val parentSectionOrDefault = parentSection ?: section
        logo.visibility = if (parentSectionOrDefault.isCoverStoriesFeed) View.VISIBLE else View.GONE
        // The button is hidden only when all three hold: personalize is not shown, the feed is not
        // dynamic, and the current user cannot edit the section. If any one of them is false, the
        // button stays visible.
        if (!parentSectionOrDefault.isPersonalizeShown &&
                !parentSectionOrDefault.meta.dynamicFeed &&
                !FlipboardManager.instance.currentUser.canEditSection(parentSectionOrDefault)) {
            sectionActions.visibility = View.GONE
        } else {
            sectionActions.visibility = View.VISIBLE
            // Cover stories, topic feeds and board feeds other than the root topic board get the
            // personalize icon on a semi-transparent overlay background. Every other visible case
            // gets a caret and keeps its default background.
            if (parentSectionOrDefault.isCoverStoriesFeed || parentSectionOrDefault.isTopicFeed() ||
                    (parentSectionOrDefault.isBoardFeed && !parentSectionOrDefault.isRootTopicBoard)) {
                sectionActions.setImageResource(R.drawable.ic_personalize)
                sectionActions.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
            } else {
                sectionActions.setImageResource(R.drawable.ic_caret)
            }
            sectionActions.setOnClickListener { view ->
                actionHandler.showSectionOverflow(view, "home_carousel")
            }
        }
        // None of these listeners capture an item; each one reads mainItem at click time, so they
        // follow whatever the latest bind set.
        mainItemView.setOnClickListener { actionHandler.onItemClick(mainItem.item, itemView, "layout") }
        publisherAvatar.setOnClickListener { mainItem.sectionLink?.let { actionHandler.openSectionLink(it) } }
        overflow.setOnClickListener { actionHandler.showItemOverflow(mainItem.item.value, it, true, true, true) }
        paywallIndicator.setOverlay(true)
        // Shows the personalize tip on the section actions button once the matching message is seen
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Holds the live subscription so that each attach replaces it and detach releases it,
            // leaving at most one subscription per card.
            private var seenObserver: DisposableObserver<Any>? = null

            override fun onViewAttachedToWindow(v: View) {
                // Disposes any earlier subscription first, in case attach fires again without a
                // detach in between.
                seenObserver?.dispose()
                // Each value the seen subject emits goes through PersonalizeTipListener by way of
                // doOnNext. hide() passes the stream on without exposing it as a subject.
                seenObserver = UserCommsManager.getSeenSubject().hide().doOnNext(PersonalizeTipListener<Any>(parent, this@CarouselCoverHolder, parentSectionOrDefault)).subscribeWith(
                        DisposableObserver<Any>()
                )
            }

            override fun onViewDetachedFromWindow(v: View) {
                seenObserver?.dispose()
                seenObserver = null
            }
        })
    }

    override fun bind(packageItem: ListItem, section: Section) {
        // Needs a HomeCarouselCoverItem with at least three sorted items. Index 0 fills the large
        // slot and indexes 1 and 2 fill the left and right slots; a shorter list fails on
        // indexing.
        val carouselItem = packageItem as HomeCarouselCoverItem
        mainItem = carouselItem.sortedItems[0]
        val left = carouselItem.sortedItems[1]
        val right = carouselItem.sortedItems[2]
        val context = itemView.context
        ImageLoader.with(context).load(mainItem.image).into(mainImage)
        videoIcon.visibility =
                if (mainItem.sponsored) View.VISIBLE else View.GONE
        AndroidUtils.setTextOrHide(playbackDuration, mainItem.duration)
        AndroidUtils.setTextOrHide(title, mainItem.title)
        var image: ValidImage? = null
        // Featured items put the author's image in the avatar slot; other items use the linked
        // section's image. With no section link the image is null and the avatar is hidden.
        if (mainItem.featured) {
            image = mainItem.authorImage
        } else {
            image = mainItem.sectionLink?.image
        }
        if (image != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context)
                    .load(image)
                    .placeholder(R.drawable.avatar_default)
                    .centerCrop()
                    .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        publisherName.text = mainItem.source
        // A drawable id of 0 means no drawable on that side. The bolt goes at the start of the
        // publisher name and the verified check at the end; top and bottom stay empty.
        val paywallIcon = if (mainItem.highPriority) R.drawable.ic_redbolt else 0
        val verifiedIcon = if (mainItem.item.value.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        publisherName.setCompoundDrawablesRelativeWithIntrinsicBounds(paywallIcon, 0, verifiedIcon, 0)

        leftItem.bind(left)
        rightItem.bind(right)

        // Passes null for the media view because the large card already loaded its image above.
        // Only the small items show a storyboard image through this call.
        updateDetailViews(
            mainItem,
            storyboardDetailContainer,
            curatedByView,
            null,
            itemTypeText,
            paywallIndicator
        )
    }

    /**
     * Shared by the main card and the small items to switch between featured and regular display.
     * For a featured item it shows the detail container and curated-by view, hides the paywall
     * indicator, sets the type label to the singular packages string, and loads the item image
     * into the media view if there is one. For any other item it hides the detail, curated-by and
     * media views, and shows the paywall indicator only when the wrapped item is enabled.
     */
    fun updateDetailViews(
        item: PackageItemInfo,
        detailView: View,
        curatedByView: View,
        mediaView: FLMediaView?,
        indicatorTextView: TextView,
        paywallIndicatorView: View
    ) {
        val context = detailView.context
        if (item.featured) {
            detailView.visibility = View.VISIBLE
            paywallIndicatorView.visibility = View.GONE
            indicatorTextView.text = context.getText(R.string.profile_metric_packages_singular)
            curatedByView.visibility = View.VISIBLE
            if (mediaView != null) {
                mediaView.visibility = View.VISIBLE
                ImageLoader.with(context).load(item.image).into(mediaView)
            }
        } else {
            if (mediaView != null) {
                mediaView.visibility = View.GONE
            }
            paywallIndicatorView.visibility = if (item.item.isEnabled) View.VISIBLE else View.GONE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }

    /**
     * Inner rather than nested, so its listeners can reach the outer actionHandler and it can call
     * the shared updateDetailViews.
     */
    private inner class SmallItemHolder(private val rootView: View) {

        private val itemImage =
                rootView.findViewById<FLMediaView>(R.id.package_item_home_carousel_small_item_image)
        private val videoIcon = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_video_icon)
        private val playbackDuration =
                rootView.findViewById<TextView>(R.id.package_item_home_carousel_small_item_playback_duration)
        private val title = rootView.findViewById<TextView>(R.id.package_item_home_carousel_small_item_title)
        private val publisherName =
                rootView.findViewById<TextView>(R.id.package_item_home_carousel_small_item_publisher_name)
        private val overflow = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_overflow)
        private val curatedByView = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_curated_by)
        private val paywallIndicator = rootView.findViewById<PaywallIndicatorView>(
            R.id.package_item_home_carousel_small_item_paywall_indicator
        )
        private val itemTypeDetail = rootView.findViewById<View>(R.id.package_item_home_carousel_small_item_item_type_detail)
        private val itemTypeText = itemTypeDetail.findViewById<TextView>(
            R.id.package_franchise_carousel_item_type
        )
        private val storyboardImage =
                rootView.findViewById<FLMediaView>(R.id.package_item_home_carousel_small_item_storyboard_image)

        /**
         * Replaced on each bind; the root and overflow listeners read it at click time.
         */
        private lateinit var item: PackageItemInfo

        init {
            rootView.setOnClickListener { view -> actionHandler.onItemClick(item.item, view, "layout") }
            overflow.setOnClickListener { view -> actionHandler.showItemOverflow(item.item.value, view, true, true, true) }
            paywallIndicator.useSmallVariant = true
        }

        fun bind(item: PackageItemInfo) {
            this.item = item
            val context = rootView.context
            title.text = item.title
            // Featured items and items with no image drop the thumbnail, video icon and duration,
            // and the title may run to 6 lines. Other items show the thumbnail and keep the title
            // to 3 lines.
            if (item.image == null || item.featured) {
                itemImage.visibility = View.GONE
                videoIcon.visibility = View.GONE
                playbackDuration.visibility = View.GONE
                title.maxLines = 6
            } else {
                itemImage.visibility = View.VISIBLE
                videoIcon.visibility = if (item.sponsored) View.VISIBLE else View.GONE
                AndroidUtils.setTextOrHide(playbackDuration, item.duration)
                title.maxLines = 3
                ImageLoader.with(context).load(item.image).into(itemImage)
            }
            // Featured small items get a smaller publisher style and white text. Regular ones get
            // the theme's primary text color. Each color is set after its text appearance, so the
            // explicit color replaces any color the style applies.
            if (item.featured) {
                TextViewCompat.setTextAppearance(title,
                        R.style.Flipboard_Content_StoryHeading_Small)
                title.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherName,
                        R.style.Flipboard_UI_Body_XSmall_Standard)
                publisherName.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(title,
                        R.style.Flipboard_Content_StoryHeading_XSmall)
                title.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.textPrimary))
                TextViewCompat.setTextAppearance(publisherName,
                        R.style.Flipboard_UI_Body_Small_Standard)
                publisherName.setTextColor(AndroidUtils.resolveThemeColor(context, R.attr.textPrimary))
            }
            publisherName.text = item.source
            val paywallIcon = if (item.highPriority) R.drawable.ic_redbolt else 0
            val verifiedIcon = if (item.item.value.verifiedType != null) R.drawable.ic_verified_checkmark else 0
            publisherName.setCompoundDrawablesRelativeWithIntrinsicBounds(paywallIcon, 0, verifiedIcon, 0)

            updateDetailViews(
                item,
                itemTypeDetail,
                curatedByView,
                storyboardImage,
                itemTypeText,
                paywallIndicator
            )
        }
    }

    /**
     * Used as the doOnNext consumer. It treats each emitted value as a String tip id and acts on
     * one id only.
     */
    private class PersonalizeTipListener<T : Any> constructor(
            private val group: ViewGroup,
            private val holder: CarouselCoverHolder,
            private val section: Section
    ) : Consumer<T> {

        fun showPersonalizeTip(tipId: String) {
            if (tipId == "topic_added_personalize_tip") {
                // The looked-up activity is cast to FlipboardActivity, so the card must be hosted
                // in one for the tip to show.
                val activity = AgentInfoHolder.getActivity(group.context) as FlipboardActivity
                // Anchors the tip on the outer holder's private section actions button, which
                // Kotlin lets a nested class reach.
                UserCommsManager.showTopicAddedPersonalizeTip(activity, holder.sectionActions, section)
            }
        }

        override fun accept(tipId: T) {
            // Every emitted value must be a String, or this cast throws and the tip path stops for
            // that event.
            showPersonalizeTip(tipId as String)
        }
    }
}
