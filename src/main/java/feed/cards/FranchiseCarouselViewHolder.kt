/*
 * Renders one card of a franchise carousel: tile image, type label, title, author avatar and
 * byline, a follower or article-count metric, and a follow or view button. The two public entry
 * points, bind for SectionItem entries and bindPageBox for plain FeedItems, both resolve a Section
 * from the current user and pass everything to bindItem, which does all the view work. The bound
 * FeedItem and sectionType are the holder's state. A commentary observer on that item re-runs
 * updateFollowerMetric whenever commentary changes. The observer is registered on bind and on
 * attach, and removed on rebind and on detach. Build instances through create so the layout
 * matches isFlipMode.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import app.ads2.formatHashPrefix
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale
import app.feed.FeedItem2
import app.feed.SectionItem
import app.util.StringFormatter
import app.util2.setTextOrHide

class FranchiseCarouselViewHolder(
    itemView: View, private val section: Section,
    private val isFlipMode: Boolean
) :
    RecyclerView.ViewHolder(itemView) {

    companion object {

        /**
         * Flip mode inflates the full variant of the gateway layout. The view is inflated against
         * the parent, so it gets layout params, but is not attached, since the RecyclerView
         * attaches it itself.
         */
        fun create(section: Section, parent: ViewGroup, isFlipMode: Boolean = false): FranchiseCarouselViewHolder {
            val layoutId = when (isFlipMode) {
                true -> R.layout.package_franchise_carousel_gateway_item_view_full
                false -> R.layout.package_franchise_carousel_gateway_item_view
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return FranchiseCarouselViewHolder(view, section, isFlipMode)
        }
    }

    private val tileImage: FLMediaView =
        itemView.findViewById(R.id.package_franchise_carousel_item_tile_image)
    private val typeIndicatorImage: ImageView =
        itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val typeText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleText: TextView =
        itemView.findViewById(R.id.package_franchise_carousel_item_title)
    private val authorAvatar: FLMediaView =
        itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView =
        itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)
    private val metricText: TextView =
        itemView.findViewById(R.id.package_franchise_carousel_item_metric_text)
    private val followButton: FollowButton =
        itemView.findViewById(R.id.package_franchise_carousel_item_follow_button)
    private val viewButton: TextView =
        itemView.findViewById(R.id.package_franchise_carousel_item_view_button)

    private lateinit var feedItem: FeedItem
    /**
     * Forwards commentary changes to updateFollowerMetric so the follower count tracks the bound
     * item live. A single instance is kept so the same object can be added and later removed.
     */
    private val commentaryObserver: FeedItem.CommentaryChangedObserver =
        object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) = updateFollowerMetric(item)
        }
    private var sectionType: String? = null

    init {
        // Views can attach before the first bind, so both callbacks check that feedItem exists.
        // Pairing add on attach with remove on detach stops the item from calling into a card that
        // is off screen.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (this@FranchiseCarouselViewHolder::feedItem.isInitialized) {
                    feedItem.addObserver(commentaryObserver)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (this@FranchiseCarouselViewHolder::feedItem.isInitialized) {
                    feedItem.removeObserver(commentaryObserver)
                }
            }

        })
    }

    private fun bindItem(
        item: FeedItem,
        section: Section,
        title: String,
        followSection: Section?,
        feedType: String?,
        viewButtonClickListener: (() -> Unit)? = null,
        subtitle: String?,
        image: Image? = null,
        imageUrl: ValidImage? = null,
        isSquare: Boolean,
        navFrom: String,
        imageClickListener: () -> Unit
    ) {
        // if this isn't the first time bound, a feedItem is set already
        if (::feedItem.isInitialized) {
            // Detach from the previous item so its commentary changes stop updating a card that
            // now shows another item.
            feedItem.removeObserver(commentaryObserver)
        }

        this.feedItem = item
        feedItem.addObserver(commentaryObserver)
        // Must be set before updateFollowerMetric runs below or from the observer, because that
        // method reads it to decide whether followers are shown.
        this.sectionType = feedType

        applyCardWidth(isSquare)

        tileImage.setOnClickListener { imageClickListener() }
        // Clearing matters on recycling: pagebox binds pass no listener, and one left from an
        // earlier bind would otherwise open the wrong link.
        if (viewButtonClickListener != null) viewButton.setOnClickListener { viewButtonClickListener() } else viewButton.setOnClickListener(null)
        // Set first so that, for non-bundle types, updateFollowerMetric below can replace it,
        // while bundles keep it (e.g. their article count).
        metricText.setTextOrHide(subtitle)

        // A ValidImage takes precedence over a plain Image; bind supplies the former and
        // bindPageBox the latter.
        if (imageUrl != null) {
            ImageLoader.with(itemView.context).loadValidImage(imageUrl).into(tileImage)
        } else if (image != null) {
            ImageLoader.with(itemView.context).loadImage(image).into(tileImage)
        }

        // Maps the four known feed types to a label; any other type, null included, passes null to
        // setTextOrHide.
        feedType.let {
            typeText.setTextOrHide(
                when (it) {
                    "topic" -> itemView.context.getText(R.string.section_gateway_type_topic)
                    "magazine" -> itemView.context.getText(R.string.section_gateway_type_magazine)
                    "bundle" -> itemView.context.getText(R.string.profile_metric_packages_singular)
                    "profile" -> itemView.context.getText(R.string.section_gateway_type_profile)
                    else -> null
                }
            )

            // The indicator shows only for bundle and magazine cards.
            typeIndicatorImage.visibility = if (feedType == "bundle" || feedType == "magazine") View.VISIBLE else View.GONE
        }

        // Only topics get formatHashPrefix applied to the title.
        titleText.setTextOrHide(if (feedType == "topic") title.formatHashPrefix() else title)
        updateFollowerMetric(item)


        // From here on, imageUrl is the item's author image, and the parameter of the same name is
        // no longer read.
        val imageUrl = item.authorImage
        if (imageUrl != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop().loadImage(imageUrl).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
        val description = item.description
        val authorDisplayName = item.authorDisplayName
        // Null when the item has no author name, so the byline is built only from a real name,
        // using the toc_magazine_byline format.
        val byline = authorDisplayName?.let {
            StringFormatter.format(
                itemView.context.getString(R.string.toc_magazine_byline),
                it
            )
        }
        // profiles show their description instead of the author byline
        authorByline.setTextOrHide(if (feedType == "profile") description else byline)

        // Bundles swap the follow button for the view button. Other types hide the view button and
        // show follow only when a follow Section was resolved, with the holder's own section
        // remoteId as the feed id and navFrom as the source.
        if (feedType != "bundle") {
            viewButton.visibility = View.GONE
            if (followSection != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = navFrom
                followButton.setFeedId(section.remoteId)
                followButton.setSection(followSection)
                followButton.setFollowingAlignment(true)
            } else {
                followButton.visibility = View.GONE
            }
        } else {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        }
    }

    /**
     * Square cards get the square width and a 1:1 tile. Non-square cards in normal mode get the
     * rectangular width and a 4:5 tile. Non-square cards in flip mode keep the sizes from their
     * full layout.
     */
    private fun applyCardWidth(isSquare: Boolean) {
        val layoutParams = itemView.layoutParams
        if (isSquare) {
            layoutParams.width =
                itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_square_width)
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
        } else if (!isFlipMode) {
            layoutParams.width =
                itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_rect_width)
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
    }

    private fun updateFollowerMetric(item: FeedItem) {
        // only non-bundle sections show a follower count
        if (sectionType == null || sectionType == "bundle") return
        // Missing profile metrics leave metricText as bindItem set it. Otherwise only the first
        // metric of type follower is used, and having none passes null to setTextOrHide.
        val profileMetrics = item.commentary.profileMetrics ?: return
        val metricFollower = profileMetrics.firstOrNull { it.type == "follower" }

        val followersText = if (metricFollower != null) {
            SectionTextHelper.getFollowerText(
                itemView.context,
                metricFollower
            )
        } else null

        metricText.setTextOrHide(followersText)
    }

    fun bind(
        item: FeedItem2<FeedItem>, actionHandler: SectionActionHandler,
        isSquare: Boolean,
        navFrom: String
    ) {
        // Only SectionItem entries are bound; any other FeedItem2 leaves the holder unchanged.
        if (item is SectionItem<*>) {
            val user = FlipboardManager.getInstance().currentUser
            val link: ValidSectionLink = item.sectionLink
            val sectionRemoteId = link.remoteId
            val feedType = item.feedType
            val title = item.title
            // This resolved Section becomes followSection, while the holder's own section is what
            // bindItem receives as its section argument.
            val section = user.getSectionById(
                sectionRemoteId,
                feedType,
                title,
                item.service,
                item.image?.url,
                false
            )

            // Only bundles take a sub-section from the wrapped FeedItem, so only they get a
            // subtitle.
            val subSection = if (feedType != null && feedType == "bundle") {
                item.value.section
            } else null

            // For example, itemCount 12 gives "12 " followed by the articles string, lowercased in
            // the default locale.
            val subtitle = subSection?.let {
                StringFormatter.format(
                    "%s %s",
                    it.itemCount,
                    itemView.context.getString(R.string.articles).lowercase(Locale.getDefault())
                )
            }

            // The view button opens the item's section link, and a tile tap goes through
            // actionHandler.onItemClick. No plain Image is passed, so the tile always loads
            // item.image as a ValidImage.
            bindItem(
                item.value,
                this.section,
                title,
                section,
                feedType,
                { actionHandler.openSectionLink(item.sectionLink) },
                subtitle,
                null,
                item.image,
                isSquare,
                navFrom,
                { actionHandler.onItemClick(item, itemView, navFrom) })
        }

    }

    fun bindPageBox(item: FeedItem, feedType: String?, isSquare: Boolean) {

        // The section remoteid drives the lookup; without it nothing is resolved.
        val remoteId = item.section?.remoteid
        val sectionFromRemoteId = if (remoteId != null) {
            val currentUser = FlipboardManager.getInstance().currentUser
            currentUser.getSectionById(
                remoteId, item.feedType, item.title, item.service, item.imageUrl, false
            )
        } else null

        // Without a resolved Section nothing is bound, and the holder keeps what it showed before.
        // Page boxes pass no view listener and no subtitle, turn a null title into an empty
        // string, fix navFrom to pagebox, and launch the resolved Section directly on a tile tap.
        if (sectionFromRemoteId != null)
            bindItem(
                item, section, item.title ?: "",
                sectionFromRemoteId, feedType, null, null, item.section.image, null,
                isSquare, "pagebox",
                {
                    SectionLauncher.fromSection(sectionFromRemoteId)
                        .startActivity(itemView.context, "pagebox")
                })
    }
}
