/*
 * Binds the attribution row of a feed card (avatar, actor name and a reason line) from a FeedItem
 * and the Section it is shown in. bind picks one of two paths. Status items go through bindStatus,
 * which makes the row non-clickable and may add a tinted service icon. Every other item goes
 * through updateAuthor, which makes the whole container open the item through the action handler.
 * Both paths set hasAuthor before building the reason text, because the reason rules read it, and
 * isAuthorShown exposes the same flag. Views are reused across binds, so each path rewrites the
 * avatar visibility, both texts and the reason view's compound drawables.
 */
package feed.cards

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.ads2.isFromSocialFollow
import app.ads2.isFromSocialFollowFlip
import app.ads2.isFromSocialFollowLike
import app.ads2.markSubstring
import app.util.StringFormatter
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.util.StringUtils

/**
 * Renders the attribution header (author avatar, name and reason) of a [FeedItem]
 */
class SponsoredItemActions(
    private val section: Section, itemView: View, private val actionHandler: SectionActionHandler,
    isOverlay: Boolean, private val alsoSetContainerGoneWhenHidingBar: Boolean = false) {

    private val attributionContainer = itemView.findViewById<View>(R.id.package_item_attribution_container)
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.package_item_attribution_actor_avatar)
    private val actorNameView = itemView.findViewById<TextView>(R.id.package_item_attribution_actor_name)
    private val reasonView = itemView.findViewById<TextView>(R.id.package_item_attribution_reason)
    private val context: Context = itemView.context
    private val overlayColor = AndroidUtils.getColorById(context, R.color.white)
    /**
     * Kept as a field rather than only applied in init, because bindStatus also tints the service
     * icon with it so the icon matches the reason text.
     */
    private val reasonColor = if (isOverlay) overlayColor else AndroidUtils.resolveThemeColor(context, R.attr.textTertiary)

    private var currentItem: FeedItem? = null
    /**
     * True only when a non-blank actor name is on screen after the last bind.
     */
    private var hasAuthor = false

    init {
        actorNameView.setTextColor(if (isOverlay) overlayColor else AndroidUtils.resolveThemeColor(context, R.attr.textPrimary))
        reasonView.setTextColor(reasonColor)
    }

    fun bind(item: FeedItem, hideAttribution: Boolean) {
        currentItem = item
        // Status rows must not be clickable, so the listener is removed and isClickable is cleared
        // as well. Setting any listener earlier on a reused view also made it clickable, so
        // removing the listener is not enough.
        if (item.isStatus) {
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            attributionContainer.visibility = View.VISIBLE
            bindStatus(item)
        } else {
            attributionContainer.setOnClickListener { actionHandler.openLayoutItem(item) }
            updateAuthor(item, hideAttribution)
        }
    }

    fun isAuthorShown() = hasAuthor

    private fun updateAuthor(item: FeedItem, hideAttribution: Boolean) {
        // When attribution is hidden, the avatar and both texts are cleared. The container itself
        // is collapsed only if the constructor flag asks for it; otherwise it keeps its current
        // visibility.
        if (hideAttribution || section.isBundleFeed || section.nglFeedConfig != null) {
            hasAuthor = false

            if (alsoSetContainerGoneWhenHidingBar) {
                attributionContainer.visibility = View.GONE
            }

            avatarView.visibility = View.GONE
            AndroidUtils.setTextOrHide(actorNameView, null)
            AndroidUtils.setTextOrHide(reasonView, null)
            reasonView.setCompoundDrawables(null, null, null, null)
            return
        } else {
            // Restores the container, since an earlier bind of this reused view may have set it to
            // GONE.
            attributionContainer.visibility = View.VISIBLE
        }

        // Decide when to show the author
        val showAuthor = when {
            section.isProfileFeed -> null
            // A profile feed is checked first, so it yields no author even when the section is
            // also a likes or magazine feed. Otherwise only these section kinds, or items that
            // came from a social follow, use the primary item's author link.
            section.isMagazine || section.isCommunityFeed || section.isLikesFeed ||
                    item.isFromSocialFollow -> item.primaryItem.authorSectionLink
            else -> null
        }

        // Falls back to the username; for example, a null display name with username "ann" shows
        // "ann".
        val authorDisplayName =
            if (showAuthor != null) showAuthor.authorDisplayName ?: showAuthor.authorUsername else null

        // A blank name is treated the same as a missing one, so no avatar is shown without a name.
        if (showAuthor == null || authorDisplayName == null || StringUtils.isBlank(authorDisplayName)) {
            hasAuthor = false
            avatarView.visibility = View.GONE
            AndroidUtils.setTextOrHide(actorNameView, null)
        } else {
            hasAuthor = true
            avatarView.visibility = View.VISIBLE
            // The avatar is circle-cropped, and the default avatar is shown until the image loads.
            ImageLoader.newBuilder(context)
                    .circleCrop().placeholder(R.drawable.avatar_default)
                    .load(showAuthor.authorImage)
                    .into(avatarView)
            AndroidUtils.setTextOrHide(actorNameView, authorDisplayName)
        }

        // The reason has three tiers. Magazines and communities never get one. With no author
        // shown (outside profiles), the item's or section's own reason is used. With an author
        // shown, or in a profile feed, an activity line is used instead.
        val reasonText = if (section.isMagazine || section.isCommunityFeed) {
            // Never show a reason for magazines and community feeds
            null
        } else if (!hasAuthor && !section.isProfileFeed) {
            // Fall back to the reason of the item or of the section
            val reason = item.reasonSimple ?: section.meta.reasonSimple
            when {
                reason == null -> null
                // A reason whose first section link matches this section is dropped, so it does
                // not repeat the section the user is already viewing.
                section.matchesLink(reason.sectionLinks?.firstOrNull()) -> null
                else -> {
                    // If there is a topic, show the reason text but mark the topic name
                    // If it's just text, show the text
                    val link = reason.sectionLinks?.firstOrNull()
                    // Only a first link of type "topic" gets its title marked inside the reason
                    // text; any other link leaves the text plain.
                    if (link?.type == "topic") {
                        reason.text?.markSubstring(link.title)
                    } else {
                        reason.text
                    }
                }
            }
        } else {
            // Decide what line should be shown beneath the author
            when {
                // A like takes priority over a flip. Flip, profile and likes cases share
                // buildAttributionText, which is passed the profile flag so profiles can drop the
                // generic flipped text.
                item.isFromSocialFollowLike -> context.getString(R.string.liked_this_story)
                item.isFromSocialFollowFlip || section.isProfileFeed || section.isLikesFeed ->
                    buildAttributionText(item, context, section.isProfileFeed)
                else -> null
            }
        }
        // A null reason clears the view through setTextOrHide.
        AndroidUtils.setTextOrHide(reasonView, reasonText)
        // Removes any service icon that bindStatus left on this reused view.
        reasonView.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatus(item: FeedItem) {
        // Only items from the "flipboard" service get an actor link; any other service leaves the
        // avatar and name hidden.
        val actorInfo = when (item.service) {
            "flipboard" -> item.primaryItem.authorSectionLink
            else -> null
        }
        val actorName = actorInfo?.authorDisplayName ?: actorInfo?.authorUsername
        if (actorInfo == null || actorName == null || StringUtils.isBlank(actorName)) {
            hasAuthor = false
            avatarView.visibility = View.GONE
            AndroidUtils.setTextOrHide(actorNameView, null)
        } else {
            hasAuthor = true
            avatarView.visibility = View.VISIBLE
            ImageLoader.newBuilder(context)
                    .circleCrop().placeholder(R.drawable.avatar_default)
                    .load(actorInfo.authorImage)
                    .into(avatarView)
            AndroidUtils.setTextOrHide(actorNameView, actorName)
        }

        val reasonText = when {
            // For tweets: a blank author gives no reason, a plain tweet uses the tweeted format,
            // and a retweet uses both names. If the original has no display name, the retweet
            // yields null rather than a half-filled string.
            item.primaryItem.isAttributionTweet -> {
                val authorName = item.primaryItem.authorDisplayName
                if (authorName == null || StringUtils.isBlank(authorName)) {
                    null
                } else if (!item.primaryItem.isRetweetText) {
                    StringFormatter.format(context.getString(R.string.author_tweeted_item_format), authorName)
                } else {
                    // Show "Author rt'd Original Author"
                    item.primaryItem.findOriginal().authorDisplayName?.let {
                        StringFormatter.format(context.getString(R.string.author_retweeted_author_format), authorName, it)
                    }
                }
            }
            // This is reached only when the item is not a tweet, so the tweet text always wins.
            item.primaryItem.isAttributionYouTube -> context.getString(R.string.youtube)
            // The flip text is used only when an author was actually shown and the section is not
            // a magazine or community.
            hasAuthor && !section.isMagazine && !section.isCommunityFeed -> {
                buildAttributionText(item, context, section.isProfileFeed)
            }
            else -> null
        }

        AndroidUtils.setTextOrHide(reasonView, reasonText)

        // Update the service icon that's shown for statuses
        val iconId = when {
            // An icon is chosen only if a non-blank reason is visible. MeldeTor is checked
            // first, so it wins over the tweet and YouTube flags.
            reasonText != null && !StringUtils.isBlank(reasonText) -> when {
                item.primaryItem.isFromMeldeTor() -> R.drawable.ic_service_fediverse
                item.primaryItem.isAttributionTweet -> R.drawable.ic_service_twitter
                item.primaryItem.isAttributionYouTube -> R.drawable.ic_service_youtube
                else -> null
            }
            else -> null
        }
        val attributionDrawable = iconId?.let {
            // Bounds are set by hand because setCompoundDrawables draws with the drawable's own
            // bounds rather than its intrinsic size.
            val d = AndroidUtils.tintDrawable(AndroidUtils.getDrawableOrThrow(context, it), reasonColor)
            // Scale the service icon to the reason icon size
            val dimensionPixelSize = context.resources.getDimensionPixelSize(R.dimen.package_item_attribution_reason_icon_size)
            d.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize)
            d
        }

        // Passing null when no icon applies clears the icon left by the previous bind.
        reasonView.setCompoundDrawables(attributionDrawable, null, null, null)
    }

    companion object {
        /**
         * Builds the attribution text.
         * If the item was flipped into a magazine, uses that magazine's title.
         * Otherwise uses the default flipped text, except in profile sections.
         *
         * @param item      The item.
         * @param context   The context.
         * @param isInProfileSection If the attribution is happening in the context of a profile section
         * @return The attribution string.
         */
        private fun buildAttributionText(item: FeedItem, context: Context, isInProfileSection: Boolean): String? {
            // A null magazine title, or a blank one (which the let turns into null), falls through
            // to the elvis. For example, title "Tech" gives the into-format with "Tech", a blank
            // title outside profiles gives the generic flipped text, and a blank title in a
            // profile gives null.
            return item.primaryItem.magazineSectionLink?.title?.let {
                if (StringUtils.isBlank(it)) null else StringFormatter.format(context.getString(R.string.flipped_item_into_format), it)
            } ?: if (isInProfileSection) null else context.getString(R.string.flipped_this_story)
        }
    }
}
