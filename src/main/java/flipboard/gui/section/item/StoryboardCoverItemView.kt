/*
 * Shows a storyboard cover card in a carousel: cover image, title, publisher name with an optional
 * verified badge, and a fixed type label. bind fills these from the FeedItem and sends publisher,
 * curated-by and overflow taps to companion handlers. Both name taps follow the same section link
 * built from the item. The overflow tap dispatches the item's action menu for the base section.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.ads2.ActionTracker
import app.ads2.AuthorSectionLinkFactory
import app.util2.AndroidUtils

import com.flipboard.data.models.ValidSectionLink

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ActionDispatcher
import flipboard.gui.section.ActionBarState
import flipboard.gui.section.LinkRouter
import flipboard.gui.section.SectionNavigationArgs
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class StoryboardCoverItemView(context: Context): ConstraintLayout(context), FeedItemView {

    /**
     * Inflation must happen before the findViewById property initializers below, which run in
     * declaration order after this block.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.storyboard_gateway_home_carousel_cover_item_view, this)
    }

    /**
     * Set only by bind; getItem relies on bind having run with a non-null item and base section.
     */
    private lateinit var feedItem: FeedItem

    private val coverImage: FLMediaView = findViewById(R.id.storyboard_gateway_home_cover_item_image)
    private val titleText: TextView = findViewById(R.id.storyboard_gateway_home_carousel_cover_item_title)
    private val curatedByText: TextView = findViewById(R.id.storyboard_gateway_home_carousel_cover_curated_by_text)
    private val publisherNameText: TextView = findViewById(R.id.storyboard_gateway_home_carousel_cover_publisher_name)
    private val overflowButton: View = findViewById(R.id.storyboard_gateway_home_carousel_cover_item_action_bar_overflow)
    private val headerDetailContainer: View = findViewById(R.id.storyboard_gateway_home_carousel_cover_item_header_detail_container)
    /**
     * Looked up inside the header container rather than the whole card.
     */
    private val typeText: TextView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): StoryboardCoverItemView {
        return this
    }

    /**
     * Parameters arrive as section then baseSection. A null baseSection or item leaves the card
     * unbound; only baseSection reaches the item menu.
     */
    override fun bind(section: Section?, baseSection: Section?, feedItem: FeedItem?) {
        if (baseSection == null) return
        if (feedItem == null) return
        this.feedItem = feedItem

        val tileImage = feedItem.section?.tileImage
        // Without a tile image, the cover view is hidden instead of showing an empty image.
        if (tileImage != null) {
            coverImage.visibility = View.VISIBLE
            ImageLoader.newBuilder(context).load(tileImage).into(coverImage)
        } else {
            coverImage.visibility = View.GONE
        }

        titleText.text = feedItem.title
        // Built once and shared by both name listeners; when it is null, those taps do nothing.
        val link = AuthorSectionLinkFactory.createSectionLink(feedItem)
        // Only the presence of verifiedType matters; 0 means no end drawable.
        val rightIcon = feedItem.verifiedType?.let { R.drawable.ic_verified_checkmark } ?: 0
        publisherNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, rightIcon, 0)

        AndroidUtils.setTextOrHide(publisherNameText, feedItem.authorDisplayName)
        // The type label always shows the singular packages string, whatever the item.
        AndroidUtils.setTextOrHide(typeText, context.getText(R.string.profile_metric_packages_singular))

        publisherNameText.setOnClickListener { openPublisherSection(link, this, it) }
        curatedByText.setOnClickListener { openCuratedBySection(link, this, it) }
        overflowButton.setOnClickListener { openItemMenu(this, baseSection, feedItem, it) }
    }

    override fun isFullWidth(): Boolean {
        return false
    }

    companion object {
        /**
         * Opens the linked section with "sectionLink" as the navigation source; a null link is
         * ignored.
         */
        private fun openPublisherSection(link: ValidSectionLink?, storyboardCoverItemView: StoryboardCoverItemView, view: View) {
            link?.let {
                LinkRouter.fromSectionLink(it)
                    .startActivity(storyboardCoverItemView.context, "sectionLink")
            }
        }

        /**
         * Follows the same route as a publisher tap, using the same link.
         */
        private fun openCuratedBySection(link: ValidSectionLink?, storyboardCoverItemView: StoryboardCoverItemView, view: View) {
            link?.let {
                LinkRouter.fromSectionLink(it)
                    .startActivity(storyboardCoverItemView.context, "sectionLink")
            }
        }

        /**
         * Builds navigation args from the hosting activity with the "layout" source, and passes a
         * click listener for this item and card to the section action dispatcher.
         */
        private fun openItemMenu(storyboardCoverItemView: StoryboardCoverItemView, section: Section?, feedItem: FeedItem?, view: View) {
            feedItem ?: return
            ActionDispatcher.dispatchSectionAction(
                SectionNavigationArgs(ActionTracker.getActivity(storyboardCoverItemView),
                    section, "layout"),
                ActionBarState.ItemActionBarState(feedItem, storyboardCoverItemView.getView(), true, true, true))
        }
    }
}
