/*
 * Fills a one-row attribution header for a feed item with a title naming who shared or wrote it, a
 * subtitle for the action (boost, repost, quote, reply, magazine add, like, post), a pile of
 * author avatars and a badge. Callers go through bindAttribution or bindItem. Each first stores
 * the item and section in the lateinit fields that buildTitle, buildSubtitle and buildAuthorText
 * read, then turns one list of items into text, faces and badge. Text is built as spannables
 * carrying medium-typeface, tertiary-colour handle and link spans, whose colours follow the
 * inverted flag at the moment they are built.
 */
package flipboard.gui.section

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.StringRes
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardApp
import flipboard.service.Section
import app.util.StringFormatter
import app.ads2.StyledTypefaceSpan
import android.text.TextUtils
import app.ads2.SpanUtils
import app.ads2.TextFitUtils
import app.util2.getColorById
import app.util2.resolveThemeColor

class ItemActionBarAttribution(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {
    private val titleView: FLTextView by bindView(R.id.attribution_title)
    private val subtitleView: FLTextView by bindView(R.id.attribution_subtitle)
    private val avatarView: OverlappingFacePileView by bindView(R.id.attribution_face_pile)

    private val badgeView: AttributionBadgeView by bindView(R.id.attribution_badge)

    /**
     * Set by both bind methods before anything else. The builders read them, so calling buildTitle
     * before a bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    init {
        // Must come before the next lines, because avatarView and the other bound views are
        // children of this inflated layout.
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Requires format to contain "%s". The span range assumes the name lands exactly where %s
     * stood, so with "Added to %s" and "Tech" the range is 9 to 13 over "Tech".
     */
    private fun formatClickableSpan(
        format: String,
        authorName: String,
        clickSpan: SpanUtils.LinkSpan
    ): SpannableStringBuilder {
        val placeholderIndex = format.indexOf("%s")
        val authorLabelWithNames = StringFormatter.format(format, authorName)
        val textEnd = placeholderIndex + authorName.length
        val spannableSb =
            SpannableStringBuilder(authorLabelWithNames).apply {
                // INCLUSIVE_EXCLUSIVE means text later inserted at the start of the name joins the
                // link, while text appended after it does not.
                setSpan(clickSpan, placeholderIndex, textEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(
                    StyledTypefaceSpan(FlipboardApp.instance().mediumTypeface),
                    placeholderIndex,
                    textEnd,
                    0
                )
            }
        return spannableSb
    }

    /**
     * Splices authorName into the format by hand rather than through a string formatter, so any
     * spans already on authorName (bold name, coloured handle, links) survive. For "via %s" and
     * "Ann" the result is "via " + "Ann" + "".
     */
    private fun formatSubtitle(
        @StringRes formatResource: Int,
        authorName: CharSequence
    ): SpannableStringBuilder {
        val format = context.resources.getString(formatResource)
        val placeholderIndex = format.indexOf("%s")
        val spannableSb = SpannableStringBuilder()
        spannableSb.append(format.subSequence(0, placeholderIndex))
        spannableSb.append(authorName)
        // The +2 skips the two characters of "%s" itself. The format must contain "%s", or
        // placeholderIndex is -1 and subSequence throws.
        spannableSb.append(format.subSequence(placeholderIndex + 2, format.length))
        return spannableSb
    }

    /**
     * When any item is a retweet-text item, the pile holds only the original author of the first
     * such item. If that author has no display name, it falls back to one face per item. Items
     * without a display name are dropped, so the list can be empty.
     */
    private fun buildFacePileList(items: List<FeedItem>): List<OverlappingFacePileView.FacePileItem> {
        val repostItem: ItemFromServer? =
            items
                .firstOrNull { it.isRetweetText }
                ?.takeIf { it.isRetweetText }
                ?.findOriginal()

        if (repostItem != null) {
            repostItem.authorDisplayName?.let {
                return listOf(
                    OverlappingFacePileView.FacePileItem(
                        it,
                        repostItem.authorImage?.smallestAvailableUrl,
                    ),
                )
            }
        }

        return items.mapNotNull { item ->
            item.authorDisplayName?.let { name ->
                OverlappingFacePileView.FacePileItem(
                    name,
                    item.authorImage?.smallestAvailableUrl,
                )
            }
        }
    }

    /**
     * Branches are tried in order and the first match wins. The first three test this.item's
     * primary item, and the rest test the first of the passed items, which must be non-empty
     * because first() throws on an empty list. A null result leaves the subtitle empty.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val subtitleItem = items.first()
        return when {
            item.primaryItem.isRetweetText -> {
                val retweetItem = item.primaryItem
                // A null or empty reposter name is returned as is, so no subtitle text appears.
                if (retweetItem.authorDisplayName.isNullOrEmpty()) return retweetItem.authorDisplayName
                // A service outside the listed five returns null from the whole function, not just
                // from this branch.
                val serviceNameResId =
                    when (retweetItem.service) {
                        "activity" -> R.string.attribution_boost_subtitle
                        "twitter" -> R.string.attribution_retweet_subtitle
                        "pixelfed" -> R.string.attribution_repost_subtitle
                        "bluesky" -> R.string.attribution_repost_subtitle
                        "mastodon" -> R.string.attribution_boost_subtitle
                        else -> null
                    } ?: return null
                // When the reposter's author link is the section being shown, the name is bolded
                // and followed by the handle. Otherwise buildAuthorText may turn it into a link to
                // that author's section.
                if (isAuthorInSection(retweetItem, section)) {
                    val name: SpannableStringBuilder =
                        SpannableStringBuilder(retweetItem.authorDisplayName).apply {
                            setSpan(
                                StyledTypefaceSpan(FlipboardApp.instance().mediumTypeface),
                                0,
                                length,
                                0
                            )
                        }
                    if (retweetItem.authorUsername != null) {
                        name.append(" ")
                        name.append(formatUsernameSpan(retweetItem.authorUsername!!))
                    }
                    formatSubtitle(serviceNameResId, name)
                } else {
                    buildAuthorText(retweetItem)?.let { authorName ->
                        formatSubtitle(serviceNameResId, authorName)
                    }
                }
            }

            // Quote case: the primary item wraps a different original, and the subtitle names the
            // original's author, bolded, with the handle when present.
            item.primaryItem.isAttributionTweet && item.primaryItem.findOriginal() != item.primaryItem -> {
                val original = item.primaryItem.findOriginal()
                val name =
                    SpannableStringBuilder(original.authorDisplayName.orEmpty()).apply {
                        setSpan(
                            StyledTypefaceSpan(FlipboardApp.instance().mediumTypeface),
                            0,
                            length,
                            0
                        )
                    }
                if (original.authorUsername != null) {
                    name.append(" ")
                    name.append(formatUsernameSpan(original.authorUsername!!))
                }
                formatSubtitle(R.string.attribution_quote_tweet_subtitle, name)
            }

            // Reply case: uses the title of the first section link marked inReplyToAuthor, or null
            // when there is none.
            item.primaryItem.isFromThirdPartyService && item.primaryItem.inReplyToID != null -> {
                val sectionName =
                    item.primaryItem.sectionLinks
                        ?.firstOrNull { it.inReplyToAuthor }
                        ?.title
                        ?.let { replyAuthorSummary ->
                            context.getString(R.string.replying_to_format, replyAuthorSummary)
                        }
                sectionName
            }

            // The magazine title becomes a clickable link only when it is non-blank and the
            // magazine is not the section already open. Otherwise the generic flipped text is
            // shown.
            subtitleItem.isAttributionAdd -> {
                val magazineSectionLink = subtitleItem.magazineSectionLink
                val magazineSectionLinkTitle = magazineSectionLink?.title
                if (magazineSectionLink != null &&
                    magazineSectionLinkTitle != null &&
                    magazineSectionLinkTitle.isNotBlank() &&
                    section.tocSectionRef.remoteid != magazineSectionLink.remoteid
                ) {
                    val textColor =
                        if (inverted) {
                            context.getColorById(R.color.white)
                        } else {
                            context.resolveThemeColor(R.attr.textSecondary)
                        }
                    val clickSpan = SectionLinkSpan(textColor, magazineSectionLink, this)
                    formatClickableSpan(
                        context.resources.getString(R.string.added_to_magazine_format),
                        magazineSectionLinkTitle,
                        clickSpan,
                    )
                } else {
                    context.resources.getString(R.string.flipped_this_story)
                }
            }

            subtitleItem.isAttributionLike -> {
                context.resources.getString(R.string.liked_this_story)
            }

            // Checked after add and like, so an added or liked item from these services keeps the
            // add or like wording.
            subtitleItem.isFromBluesky() || subtitleItem.isFromMeldeTor() -> {
                context.getString(R.string.posted_this_story)
            }

            // Prefers a non-empty short summary from the author's section link and falls back to
            // the generic tweeted text.
            subtitleItem.isAttributionTweet -> {
                subtitleItem.authorSectionLink?.shortSummary?.takeIf { it.isNotEmpty() }
                    ?: context.resources.getString(R.string.tweeted_this_story)
            }

            else -> {
                null
            }
        }
    }

    /**
     * Formats the handle with the username pattern and colours the whole result with the theme's
     * tertiary text colour.
     */
    private fun formatUsernameSpan(twitterHandle: String): SpannableString {
        val usernameLabel =
            StringFormatter.format(
                context.getString(R.string.flipboard_username_format),
                twitterHandle
            )
        return SpannableString(usernameLabel).apply {
            setSpan(
                ForegroundColorSpan(context.resolveThemeColor(R.attr.textTertiary)),
                0,
                length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Links the display name to the author's section only when the author has a section link and
     * it differs from the current section. Otherwise it returns the plain name, which can be null.
     */
    private fun buildAuthorText(feedItem: FeedItem): CharSequence? {
        val sectionLink = feedItem.authorSectionLink
        if (sectionLink != null && !Section.sameRemoteId(sectionLink.remoteid, section.remoteId)) {
            val textColor =
                if (inverted) {
                    context.getColorById(R.color.white)
                } else {
                    context.resolveThemeColor(R.attr.textSecondary)
                }
            return TextFitUtils.linkifySectionLinks(
                feedItem.authorDisplayName,
                listOf(sectionLink),
                section,
                null,
                "layout",
                textColor,
                false,
                null,
            )
        }
        return feedItem.authorDisplayName
    }

    /**
     * False when the item has no author section link or that link has no remote id.
     */
    private fun isAuthorInSection(
        feedItem: FeedItem,
        section: Section,
    ): Boolean = feedItem.authorSectionLink?.remoteid?.let { Section.sameRemoteId(it, section.remoteId) } ?: false

    /**
     * A service icon wins over the attribution type. For example, a liked item whose service has
     * an icon shows the icon, not the like badge. The badge is hidden only when neither exists.
     */
    private fun setBadge(item: FeedItem) {
        val attributionType =
            when {
                item.isAttributionAdd -> AttributionBadgeView.AttributionType.ADD
                item.isAttributionLike -> AttributionBadgeView.AttributionType.LIKE
                item.isFromMeldeTor() -> AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE
                else -> null
            }

        val serviceIcon = FlipboardApp.instance().getServiceIcon(item.service)

        when {
            serviceIcon != null -> {
                badgeView.setBadgeUrl(serviceIcon)
                badgeView.visibility = VISIBLE
            }

            attributionType != null -> {
                badgeView.setAttribution(attributionType)
                badgeView.visibility = VISIBLE
            }

            else -> {
                badgeView.visibility = GONE
            }
        }
    }

    /**
     * Branches are tried in order. If none matches, for instance several items whose first has no
     * display name, the title is empty.
     */
    fun buildTitle(items: List<FeedItem>): CharSequence {
        val itemTitle = SpannableStringBuilder()
        when {
            item.primaryItem.isRetweetText -> {
                val repostAuthor: FeedItem = items.first().findOriginal()
                itemTitle.append(buildAuthorText(repostAuthor))
                if (repostAuthor.authorUsername != null) {
                    itemTitle.append(" ")
                    itemTitle.append(formatUsernameSpan(repostAuthor.authorUsername!!))
                }
            }

            // A status that wraps an added original is titled with the original's author and
            // handle.
            item.isStatus &&
                item.isAttributionAdd &&
                item.findOriginal() != item -> {
                val retweetAuthor: FeedItem = item.findOriginal()
                if (retweetAuthor.authorDisplayName != null) {
                    itemTitle.append(buildAuthorText(retweetAuthor))
                }
                if (retweetAuthor.authorUsername != null) {
                    itemTitle.append(" ")
                    itemTitle.append(formatUsernameSpan(retweetAuthor.authorUsername!!))
                }
            }

            // Quote case: the title names the bound item's own author, bolded when that author is
            // the section being shown and linked otherwise.
            items.first().isAttributionTweet && item.primaryItem.findOriginal() != item.primaryItem -> {
                if (isAuthorInSection(item, section)) {
                    val name =
                        SpannableStringBuilder(item.authorDisplayName.orEmpty()).apply {
                            setSpan(
                                StyledTypefaceSpan(FlipboardApp.instance().mediumTypeface),
                                0,
                                length,
                                0
                            )
                        }
                    itemTitle.append(name)
                } else if (item.authorDisplayName != null) {
                    itemTitle.append(buildAuthorText(item))
                }

                if (item.authorUsername != null) {
                    itemTitle.append(" ")
                    itemTitle.append(formatUsernameSpan(item.authorUsername!!))
                }
            }

            // With one item the handle is added only for tweet attributions, and nothing is
            // appended when buildAuthorText returns null.
            items.size == 1 -> {
                buildAuthorText(items.first())?.let {
                    itemTitle.append(it)
                    if (items.first().isAttributionTweet && items.first().authorUsername != null) {
                        itemTitle.append(" ")
                        itemTitle.append(formatUsernameSpan(items.first().authorUsername!!))
                    }
                }
            }

            // Several people: the first name is followed by a count of the others. Three items
            // pick the plural format with 2, and two items pick the singular format with 1.
            items.size > 1 && !items.first().authorDisplayName.isNullOrEmpty() -> {
                val name = items.first().authorDisplayName ?: ""
                val string =
                    if (items.size > 2) {
                        resources.getString(R.string.multiple_person_like_plural_format)
                    } else {
                        resources.getString(R.string.multiple_person_like_singular_format)
                    }
                val likes = StringFormatter.format(string, name, items.size - 1)
                // The first occurrence of the name in the formatted text is taken as its position
                // for the link and bold spans.
                val start = likes.indexOf(name)
                itemTitle.append(likes)
                val textColor =
                    if (inverted) {
                        context.getColorById(R.color.white)
                    } else {
                        context.resolveThemeColor(R.attr.textSecondary)
                    }
                itemTitle.setSpan(
                    AuthorLinkSpan(textColor, items.first(), this),
                    start,
                    start + name.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                itemTitle.setSpan(
                    StyledTypefaceSpan(FlipboardApp.instance().mediumTypeface),
                    start,
                    start + name.length,
                    0
                )
            }
        }
        return itemTitle
    }

    /**
     * The setter recolours both text views, white when true and the theme's primary text colour
     * when false, and passes the flag to their span colouring. Link spans built later read the
     * stored value for their own colour.
     */
    var inverted: Boolean = false
        set(boolean) {
            val color =
                if (boolean) {
                    context.getColorById(R.color.white)
                } else {
                    context.resolveThemeColor(R.attr.textPrimary)
                }

            listOf(titleView, subtitleView).forEach {
                it.setTextColor(color)
                it.setSpanColor(boolean)
                field = boolean
            }
        }

    /**
     * Hides the view when the item has no referring items or no first attribution. Otherwise it
     * fills every part from a collapsed list. Returns the top attribution's original item, or
     * null.
     */
    fun bindAttribution(
        section: Section,
        item: FeedItem,
    ): FeedItem? {
        this.item = item
        this.section = section
        val attributionsTitle = item.referredByItems
        val topAttributionsItem = item.firstAttributionItem
        if (attributionsTitle == null || topAttributionsItem == null) {
            visibility = GONE
        } else {
            val authorSectionLinkTitle = topAttributionsItem.authorSectionLink?.shortSummary
            var collapsedItems: List<FeedItem>

            val itemType = topAttributionsItem.type
            val topAttributionPlainText = topAttributionsItem.plainText

            // A top attribution with its own text or author summary stands alone. Otherwise all
            // referring items of the same type are kept, one per username, with the first of each
            // retained; items with null usernames merge into one.
            collapsedItems =
                if ((!topAttributionPlainText.isNullOrEmpty()) || (!authorSectionLinkTitle.isNullOrEmpty())) {
                    listOf(topAttributionsItem)
                } else {
                    attributionsTitle
                        .filter { it.type == itemType }
                        .distinctBy { it.authorUsername }
                }

            titleView.text = buildTitle(collapsedItems)
            titleView.maxLines = 1
            titleView.ellipsize = TextUtils.TruncateAt.END
            val subtitle: CharSequence? = buildSubtitle(collapsedItems)
            // Only a SpannedString result gets one-line ellipsizing. The builders and plain
            // strings made directly in buildSubtitle are neither, so they keep the view's existing
            // line settings.
            if (subtitle is SpannedString) {
                subtitleView.maxLines = 1
                subtitleView.ellipsize = TextUtils.TruncateAt.END
            }
            subtitleView.text = subtitle
            avatarView.setFacePileList(buildFacePileList(collapsedItems))
            // The listener captures collapsedItems and navigates only when exactly one item
            // remains.
            avatarView.setOnClickListener {
                openAuthorSectionOnAvatarClick(collapsedItems, this, it)
            }
            setBadge(topAttributionsItem)
        }
        return topAttributionsItem?.findOriginal()
    }

    /**
     * A status that wraps an added original is shown as that original. Returns the single item
     * that was displayed and leaves visibility unchanged.
     */
    fun bindItem(
        section: Section,
        item: FeedItem,
    ): FeedItem? {
        this.item = item
        this.section = section
        val items: List<FeedItem> =
            if (item.isStatus && item.primaryItem.isAttributionAdd && item.findOriginal() != item) {
                listOf(item.findOriginal())
            } else {
                listOf(item)
            }
        titleView.text = buildTitle(items)
        subtitleView.text = buildSubtitle(items)
        avatarView.setFacePileList(buildFacePileList(items))
        avatarView.setOnClickListener {
            openAuthorSectionOnClick(items, this, it)
        }
        setBadge(items.first())
        return items.first()
    }

    companion object {
        /**
         * Opens the author section of the original behind the single item's primary item. It does
         * nothing when there are several items or no author section link.
         */
        private fun openAuthorSectionOnAvatarClick(
            displayAttributionItems: List<FeedItem>,
            attribution: ItemActionBarAttribution,
            it: View?,
        ) {
            (if (displayAttributionItems.size == 1) {
                displayAttributionItems.firstOrNull()
            } else {
                null
            })
                ?.primaryItem
                ?.findOriginal()
                ?.authorSectionLink
                ?.let { sectionLink ->
                    val source = LinkRouter.fromFeedLinkWithReferrer(sectionLink)
                    source.startActivity(attribution.context, "layout")
                }
        }

        /**
         * Same lookup as the avatar handler above, used for the listener set in bindItem.
         */
        private fun openAuthorSectionOnClick(
            attributionItems: List<FeedItem>,
            attribution: ItemActionBarAttribution,
            it: View?,
        ) {
            (if (attributionItems.size == 1) {
                attributionItems.firstOrNull()
            } else {
                null
            })
                ?.primaryItem
                ?.findOriginal()
                ?.authorSectionLink
                ?.let { sectionLink ->
                    val source = LinkRouter.fromFeedLinkWithReferrer(sectionLink)
                    source.startActivity(attribution.context, "layout")
                }
        }
    }
}
