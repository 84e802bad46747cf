/*
 * Shows a section as a hero card with three click targets. The card holds the section's tile
 * image, the item title, a type label, and the author's name, avatar and verified mark. bind fills
 * the views and wires the clicks. The section actions icon appears only when
 * setHomeCarouselCover(true) was called beforehand and the section allows personalization, is
 * dynamic, or can be edited by the current user. Section-action clicks lead to magazine settings,
 * board options, board customization or a hide menu, depending on the section type. The publisher
 * area opens the author's section, and the overflow button dispatches an item action bar.
 */
package flipboard.gui.section.item

import ads.BoardActions
import ads.MagazineActions
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import app.ads2.AuthorSectionLinkFactory
import app.ads2.getActivity
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenuWrapper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.ActionBarState
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import rxutil.EmptyObserver
import app.util2.setTextOrHide

class StoryboardHeroItemView internal constructor(context: Context) : ConstraintLayout(context),
    ItemView {
    private lateinit var feedItem: FeedItem
    private val rootView: View
    private val heroImage: FLMediaView
    private val sectionActionsIcon: ImageView
    private val titleView: TextView
    private val headerDetailContainer: View
    private val typeView: TextView
    private val publisherDetailContainer: View
    private val publisherAvatar: FLMediaView
    private val curatorNameView: TextView
    private val overflowButton: View
    private var homeCarouselCover = false

    init {
        // Inflating with this view as root attaches the layout to it and returns this view, so
        // every lookup below searches the inflated hierarchy. The type label is found inside the
        // header container, and the avatar and name inside the publisher container.
        rootView = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)
        heroImage = rootView.findViewById(R.id.storyboard_hero_item_image) as FLMediaView
        sectionActionsIcon = rootView.findViewById(R.id.storyboard_hero_item_section_actions) as ImageView
        titleView = rootView.findViewById(R.id.storyboard_hero_item_title) as TextView
        headerDetailContainer = rootView.findViewById(R.id.storyboard_hero_item_header_detail_container)
        typeView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type) as TextView
        publisherDetailContainer = rootView.findViewById(R.id.storyboard_hero_item_publisher_detail_container)
        publisherAvatar = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar) as FLMediaView
        curatorNameView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name) as TextView
        overflowButton = rootView.findViewById(R.id.storyboard_hero_item_action_bar_overflow)
    }

    /**
     * The checks run in order, so a magazine section never reaches the board branches. A magazine
     * not found among the current user's magazines does nothing, and so does a section that
     * matches no branch.
     */
    private fun onSectionActionsClick(mainSection: Section, thisApply: ImageView, view: View?) {
        if (mainSection.isMagazine) {
            val magazine = FlipboardManager.getInstance().currentUser.findMagazine(
                mainSection.meta.magazineTarget
            )
            if (magazine != null) {
                MagazineActions.showMagazineSettingsMenu(
                    getActivity(thisApply), mainSection, magazine,
                    UsageEvent.MethodEventData.overflow_menu, "home_carousel"
                )
            }
        } else if (mainSection.isRootTopicBoard) {
            BoardActions.showSectionOptions(
                getActivity(thisApply), mainSection, UsageEvent.MethodEventData.cover, "home_carousel"
            )
        } else if (mainSection.isCoverStoriesFeed || mainSection.isTopicFeed() || mainSection.isBoardFeed) {
            BoardCustomizePresenter.show(
                getActivity(
                    thisApply
                ), mainSection, UsageEvent.MethodEventData.cover, "home_carousel"
            )
        } else if (mainSection.meta.dynamicFeed) {
            // The click listener passes the clicked icon, so view is non-null here; the menu
            // anchors on it.
            val menu = OverflowMenuWrapper(thisApply.context, view!!)
            menu.addItem(R.string.hide_permanently, clickHandler = HideSectionAction(mainSection))
            menu.show()
        }
    }

    /**
     * Does nothing when the item has no author link; otherwise it opens that section with the
     * origin label sectionLink.
     */
    private fun onPublisherClick(link: ValidSectionLink?, owner: StoryboardHeroItemView, view: View) {
        if (link != null) {
            val launcher = SectionLauncher.fromSectionLink(
                link
            )
            launcher.startActivity(
                owner.context, "sectionLink"
            )
        }
    }

    private fun onOverflowClick(owner: StoryboardHeroItemView, section: Section?, item: FeedItem?, view: View) {
        item ?: return
        val args = SectionNavigationArgs(
            getActivity(owner),
            section,
            "layout"
        )
        val actionBarState = ActionBarState.ItemActionBarState(
            item,
            owner.getView(),
            true,
            true,
            true
        )
        SectionActionDispatcher.dispatchSectionAction(
            args, actionBarState
        )
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): StoryboardHeroItemView {
        return this
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    /**
     * Returns before touching any view when the section or item is null; getItem throws until one
     * call gets past both checks.
     */
    override fun bind(sidebarGroup: Section?, containingSection: Section?, item: FeedItem?) {
        if (containingSection == null) return
        if (item == null) return
        feedItem = item
        val tileImage = item.getSection()?.tileImage
        if (tileImage != null) {
            heroImage.visibility = VISIBLE
            ImageLoader.with(context).loadImage(tileImage).into(heroImage)
        } else {
            heroImage.visibility = GONE
        }
        // The sidebar group, when given, decides both whether the icon shows and which section its
        // click acts on.
        val referenceSection = (sidebarGroup) ?: containingSection
        val imageView = sectionActionsIcon

        // Section actions are only offered on the home carousel cover
        if (homeCarouselCover && (referenceSection.isPersonalizeShown || referenceSection.meta.dynamicFeed || FlipboardManager.getInstance().currentUser
                .canEditSection(referenceSection))
        ) {
            imageView.visibility = VISIBLE

            // Because && binds tighter than ||, the root topic board exclusion applies only to
            // board feeds; cover stories and topic feeds always get the personalize icon.
            if (referenceSection.isCoverStoriesFeed || referenceSection.isTopicFeed() || referenceSection.isBoardFeed && !referenceSection.isRootTopicBoard) {
                imageView.setImageResource(R.drawable.ic_personalize)
                imageView.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
            } else {
                imageView.setImageResource(R.drawable.ic_caret)
                imageView.background = null
            }

            imageView.setOnClickListener { view: View? ->
                onSectionActionsClick(
                    referenceSection,
                    imageView,
                    view
                )
            }
        } else {
            imageView.visibility = GONE
        }
        titleView.text = item.title
        val authorLink = AuthorSectionLinkFactory.createSectionLink(
            item
        )
        // A resource id of 0 removes any end drawable, so an unverified author clears a checkmark
        // left from an earlier bind.
        val verifiedIconId = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIconId, 0)
        setTextOrHide(curatorNameView, item.authorDisplayName)
        val authorImage = item.getAuthorImage()
        if (authorImage != null) {
            publisherAvatar.visibility = VISIBLE
            ImageLoader.with(context).clearOptions().loadImage(
                authorImage
            ).into(publisherAvatar)
        } else {
            publisherAvatar.visibility = GONE
        }
        setTextOrHide(typeView, context.getText(R.string.profile_metric_packages_singular))
        publisherDetailContainer.setOnClickListener { view -> onPublisherClick(authorLink, this, view) }
        // Both listeners capture this bind's section and item, so a later bind replaces them.
        overflowButton.setOnClickListener { view -> onOverflowClick(this, containingSection, item, view) }
    }

    /**
     * Menu action for dynamic feeds: it calls FavoritesManager.optOutOfCarousel for the section
     * and subscribes with an EmptyObserver, so nothing here reacts to the result.
     */
    private class HideSectionAction(private val section: Section) : Function0<Unit> {
        override fun invoke() {
            FavoritesManager.optOutOfCarousel(section).subscribe(EmptyObserver())
        }
    }

    /**
     * Read only by bind, so it must be set before bind for the section actions icon to appear.
     */
    fun setHomeCarouselCover(cover: Boolean) {
        this.homeCarouselCover = cover
    }
}
