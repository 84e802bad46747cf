/*
 * Fills and lays out a tablet attribution header for a feed item: avatar, author or flip title, an
 * optional flipped-by line, a retweet row, a service icon with a subtitle, and topic and pinned
 * tags. bind works out which item supplies the author: the item itself, its primary item, or that
 * item's original. bind must run before a click, attachment or updateSubtitle, because section,
 * item and serviceItem are lateinit. onMeasure and onLayout share one geometry: an optional
 * flipped line on top, then a row with the avatar at the start and tags at the end, and a text
 * column beside the avatar. setInverted swaps the text, span and background colors.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import app.ads2.TextFitUtils
import app.ads2.getFlipboardActivity
import app.support.getRelativeTime
import app.util.StringFormatter
import app.util.nullIfBlank
import app.util2.AndroidUtils
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginLayout
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max

class AttributionTablet(context: Context, attrs: AttributeSet?) : MarginLayout(context, attrs), SectionItemView {
    private val titleTextView: FLTextView by ViewBindings.bindView(this, R.id.attribution_title)
    private val avatarImageView: ImageView by ViewBindings.bindView(this, R.id.attribution_avatar)
    private val serviceIconView: FLMediaView by ViewBindings.bindView(this, R.id.attribution_service_icon)
    private val subtitleTextView: FLTextView by ViewBindings.bindView(this, R.id.attribution_subtitle)
    private val flippedTitleTextView: FLTextView by ViewBindings.bindView(this, R.id.flipped_attribution_title)
    private val pinnedTagView: PinnedItemTag by ViewBindings.bindView(this, R.id.attribution_pinned_tag)
    private val relatedTopicTagView: TopicTagView by ViewBindings.bindView(this, R.id.attribution_topic_tag)
    private val retweetIconView: ImageView by ViewBindings.bindView(this, R.id.retweet_icon)
    private val retweetAuthorTextView: FLStaticTextView by ViewBindings.bindView(this, R.id.attribution_retweet_author)

    /**
     * Set to the retweet icon and author views only in the retweet branch of bind.
     */
    private var attributionViews: List<View> = emptyList()

    /**
     * Registered on the original of the primary item while attached to a window, and removed on
     * detach.
     */
    private val itemObserver: AttributionCommentaryObserver = AttributionCommentaryObserver(this)

    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem in bind and is replaced by its original when they differ, so
     * later steps (avatar, title, service icon, subtitle service name) describe the original
     * author.
     */
    private lateinit var serviceItem: FeedItem
    /**
     * Read by bind when it picks link colors, so calling setInverted before bind also changes the
     * link colors bind applies.
     */
    private var inverted: Boolean = false

    init {
        // Reads the lateinit section and item, so a click before bind throws.
        setOnClickListener {
            ActionDispatcher.dispatchCommentWithSocial(
                SectionNavigationArgs(
                    getFlipboardActivity(),
                    section,
                    "layout_button"
                ), CommentOptions.ItemCommentOptions(item)
            )
        }
    }

    private fun updateTextColors() {
        // Inverted mode uses plain white; otherwise the theme's primary text color. Only the two
        // title views are recolored here; setInverted handles the subtitle.
        val color = if (inverted) AndroidUtils.getColorById(context, R.color.white) else AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)

        titleTextView.setTextColor(color)
        flippedTitleTextView.setTextColor(color)
    }

    /**
     * Called at the end of bind, and also reachable from outside the class; it needs bind to have
     * set item, section and serviceItem.
     */
    internal fun updateSubtitle() {
        val time = if (!item.hideTimelineDate()) item.dateCreated.getRelativeTime(context, false) else null
        // A blank display name becomes null, so it drops out of the join below.
        val service = FlipboardManager.instance.getConfigService(serviceItem.service)?.displayName()?.nullIfBlank()

        val reason = item.reason
        val sectionLink = reason?.sectionLinks?.getOrNull(0)
        // A referral shows only when the reason's first section link points somewhere other than
        // the current section. reason.text is preferred and the link's referringText is the
        // fallback.
        val referredBySectionLink = if (sectionLink == null || section.matchesLink(sectionLink)) null else reason.text ?: sectionLink.referringText

        // Nulls are dropped before joining. For example, a time of 3h with no service name and a
        // referral of R gives "3h", the dot separator, then "R".
        val subtitle = listOfNotNull(time, service, referredBySectionLink).joinToString(
            resources.getString(R.string.dot_separator)
        )
        AndroidUtils.setTextOrHide(subtitleTextView, subtitle)
        updateTextColors()
    }

    /**
     * Supports items with a single author and those with multiple (via service item).
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        serviceItem = item.primaryItem
        val originalItem = serviceItem.findOriginal()
        val authorSectionLink = item.authorSectionLink

        // Native single-author path: the item is its own primary item and carries an author
        // section link.
        if (item === serviceItem && authorSectionLink != null) {
            //item has a single author and this is a "native" item not from an external service
            titleTextView.text = authorSectionLink.title

            // prioritize section link author image above everything else
            if (authorSectionLink.image != null) {
                avatarImageView.visibility = VISIBLE
                ImageLoader.with(context)
                    .circleCrop()
                    .loadImage(authorSectionLink.image)
                    .placeholder(R.drawable.avatar_default)
                    .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }

            // The service icon is hidden because a native item has no external service to show.
            serviceIconView.visibility = GONE
        } else {
            // Link color for the flip commentary below: white when inverted, otherwise the theme's
            // secondary text color.
            val desiredTextColor = if (inverted)
                AndroidUtils.getColorById(context, R.color.white)
            else
                AndroidUtils.resolveThemeColor(context, R.attr.textSecondary)

            // Default item might be a retweet
            if (originalItem !== serviceItem) {
                val originalServiceItem = serviceItem
                // From here on the original item is the author source. The wrapper stays in
                // originalServiceItem for the flipper or retweeter name.
                serviceItem = originalItem
                // Special treatment for when this item was flipped
                if (originalServiceItem.service == "flipboard") {
                    flippedTitleTextView.visibility = VISIBLE
                    val flipperName = originalServiceItem.authorDisplayName
                    val fromSectionLink = originalServiceItem.magazineSectionLink
                    // Plain flipped-by text is used when there is no magazine link or the link is
                    // the section being viewed. Otherwise the magazine title is included and
                    // linkified.
                    if (fromSectionLink == null || section.matchesLink(fromSectionLink)) {
                        flippedTitleTextView.text = StringFormatter.format(
                            resources.getString(R.string.flipped_by_user_format),
                            flipperName
                        )
                    } else {
                        val commentaryString = StringFormatter.format(
                            resources.getString(R.string.flipped_by_user_in_magazine_tablet_format),
                            flipperName, fromSectionLink.title
                        )
                        flippedTitleTextView.text = TextFitUtils.linkifySectionLinks(
                            commentaryString,
                            listOf(fromSectionLink),
                            section,
                            item.flintAd,
                            "sectionLink",
                            desiredTextColor,
                            textViewHasSpans = false,
                            feedItem = null
                        )
                    }
                } else {
                    // For a status item the item's own author is shown as the retweeter; otherwise
                    // the wrapper's author is shown.
                    val retweetAuthor = if (item.isStatus) item else originalServiceItem
                    retweetAuthorTextView.visibility = VISIBLE
                    retweetAuthorTextView.text = retweetAuthor.authorDisplayName
                    retweetIconView.visibility = VISIBLE
                    attributionViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }

            // No author image URL hides the avatar. A URL loads a circle-cropped image with the
            // default avatar as placeholder.
            val imageURL: String? = serviceItem.authorImage?.getImage()
            if (imageURL != null) {
                ImageLoader.with(context)
                    .circleCrop()
                    .loadUrl(imageURL)
                    .placeholder(R.drawable.avatar_default)
                    .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }

            // Only items whose service is "flipboard" can carry a magazine link into the title.
            val fromSectionLink = serviceItem.let { if (it.service == "flipboard") it.magazineSectionLink else null }
            // The title falls back to the linkified author name when there is no link, its title
            // is blank, or it points at the current section.
            if (fromSectionLink == null || fromSectionLink.title.isNullOrBlank() || section.matchesLink(fromSectionLink)) {
                titleTextView.text = TextFitUtils.linkifySectionLinks(
                    serviceItem.authorDisplayName,
                    serviceItem.sectionLinks,
                    section,
                    null,
                    "layout",
                    AndroidUtils.resolveThemeColor(context, R.attr.textSecondary),
                    textViewHasSpans = false,
                    feedItem = null
                )
            } else {
                val commentaryString = StringFormatter.format(
                    resources.getString(R.string.flipped_by_user_in_magazine_format),
                    serviceItem.authorDisplayName, fromSectionLink.title
                )
                titleTextView.text = TextFitUtils.linkifySectionLinks(
                    commentaryString,
                    listOf(fromSectionLink),
                    section,
                    item.flintAd,
                    "sectionLink",
                    desiredTextColor,
                    textViewHasSpans = false,
                    feedItem = null
                )
            }

            val serviceConfiguration = FlipboardManager.getInstance().getConfigServiceOrDefault(serviceItem.service)
            // The icon is hidden when there is no service, the service is "googlereader", or the
            // configured service has no 32px icon URL.
            if (serviceItem.service == null || serviceItem.service == "googlereader" || serviceConfiguration.icon32URL == null) {
                serviceIconView.visibility = GONE
            } else {
                ImageLoader.with(context).loadUrl(serviceConfiguration.icon32URL).intoMediaView(serviceIconView)
            }
        }

        // The subtitle is rebuilt after serviceItem may have been swapped, so the service name
        // matches the shown author.
        updateSubtitle()
        val topicSectionLink = item.topicSectionLink
        // The topic tag is shown only when the topic link has a non-blank title.
        if (topicSectionLink != null && !topicSectionLink.title.isNullOrBlank()) {
            relatedTopicTagView.bindTopic(section, item, topicSectionLink)
            relatedTopicTagView.visibility = VISIBLE
        }
        pinnedTagView.tabletColorScheme = true
        pinnedTagView.visibility = if (item.pinned) VISIBLE else GONE
        // hideAvatar overrides every avatar choice made above.
        if (item.hideAvatar) {
            avatarImageView.visibility = GONE
        }

        // Only a content quality of exactly "high" gets the drawable at the title's start. Passing
        // null otherwise clears one left from a previous bind.
        val highQualityDrawable = if (item.contentQuality == "high")
            AndroidUtils.getDrawableOrThrow(context, R.drawable.ic_redbolt)
        else
            null
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(highQualityDrawable, null, null, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observed item is found again from item rather than stored. If item is rebound while
        // attached, detach would remove the observer from a different object.
        item.primaryItem.findOriginal().addObserver(itemObserver)
        // Later binding-visibility updates from the section override the pinned-tag visibility
        // that bind set.
        section.observeItemBinding(this, item.id).subscribe { visibility -> pinnedTagView.visibility = if (visibility) VISIBLE else GONE }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Must resolve to the same object observed in onAttachedToWindow.
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        // right and bottom are shadowed with local coordinates: the inner right and bottom edges
        // inside the padding.
        val right = right - left - paddingRight
        val bottom = bottom - top - paddingBottom
        // Lay out an optional flipped text view at the top
        val paddingTop = paddingTop
        // The value returned for the flipped line is added to y, so the middle row starts below
        // it.
        var y = paddingTop + HELPER.layoutAtTop(flippedTitleTextView, paddingTop, paddingLeft, right, Gravity.START)
        val avatarHeight = HELPER.outerHeight(avatarImageView)
        val relatedTopicTagHeight = HELPER.outerHeight(relatedTopicTagView)
        val pinnedTagHeight = HELPER.outerHeight(pinnedTagView)
        // Shorter views are centered in the tallest. For example, a 48px avatar and a 24px topic
        // tag put the tag 12px lower than the avatar.
        val middleRowHeight = max(avatarHeight, relatedTopicTagHeight)
        // Layout content within middle row
        HELPER.layoutAtTop(avatarImageView, y + (middleRowHeight - avatarHeight) / 2, paddingLeft, right, Gravity.START)
        HELPER.layoutAtTop(relatedTopicTagView, y + (middleRowHeight - relatedTopicTagHeight) / 2, paddingLeft, right, Gravity.END)
        // The pinned tag's end edge is pulled in by the topic tag's width when that tag is
        // visible, so the two sit side by side at the end.
        HELPER.layoutAtTop(pinnedTagView, y + (middleRowHeight - pinnedTagHeight) / 2, paddingLeft, right - if (relatedTopicTagView.visibility == VISIBLE) relatedTopicTagView.measuredWidth else 0, Gravity.END)
        // Layout text content beside the avatar
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The text column starts just after the avatar's outer width in left-to-right layouts. In
        // right-to-left layouts it starts from the right edge minus that width.
        val left = if (isRtl) right - HELPER.outerWidth(avatarImageView) else paddingLeft + HELPER.outerWidth(avatarImageView)
        // The title shares the middle row's top y, beside the avatar. onMeasure narrows it by the
        // tag widths so it does not run under the tags.
        var size = HELPER.layoutStart(titleTextView, left, y, bottom, Gravity.TOP, isRtl)
        y += HELPER.outerHeight(titleTextView)

        val retweetIconHeight = HELPER.outerHeight(retweetIconView)
        val retweetTextHeight = HELPER.outerHeight(retweetAuthorTextView)
        val retweetHeight = max(retweetIconHeight, retweetTextHeight)

        size = HELPER.layoutStart(retweetIconView, left, y + (retweetHeight - retweetIconHeight) / 2, bottom, Gravity.TOP, isRtl)
        // The author text starts after the icon's returned size.
        HELPER.layoutStart(retweetAuthorTextView, left + size, y + (retweetHeight - retweetTextHeight) / 2, bottom, Gravity.TOP, isRtl)

        y += retweetHeight

        val serviceIconHeight = HELPER.outerHeight(serviceIconView)
        // The height of one line is used so the icon centers on the first subtitle line. For
        // example, 60px over 3 lines gives 20, and a 16px icon is offset by 2. coerceAtLeast(1)
        // avoids dividing by zero lines.
        val subtitleTextHeight = HELPER.outerHeight(subtitleTextView) / subtitleTextView.lineCount.coerceAtLeast(1)
        val serviceRowHeight = max(serviceIconHeight, subtitleTextHeight)
        size = HELPER.layoutStart(serviceIconView, left, y + (serviceRowHeight - serviceIconHeight) / 2, bottom, Gravity.TOP, isRtl)
        HELPER.layoutStart(subtitleTextView, left + size, y, bottom, Gravity.TOP, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken straight from the spec size, whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)

        var height = paddingTop + paddingBottom

        measureChildView(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        height += HELPER.outerHeight(flippedTitleTextView)

        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        var middleRowWidth = HELPER.outerWidth(avatarImageView)
        // Half the width left after padding and the avatar is treated as used when each tag is
        // measured. For example, width 600, no padding and a 60px avatar give a spacer of 270, so
        // the topic tag gets at most 270px.
        val spacerWidth = (width - paddingLeft - paddingRight - middleRowWidth) / 2

        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, middleRowWidth + spacerWidth, heightMeasureSpec, 0)
        middleRowWidth += HELPER.outerWidth(relatedTopicTagView)

        measureChildWithMargins(pinnedTagView, widthMeasureSpec, middleRowWidth + spacerWidth, heightMeasureSpec, 0)
        middleRowWidth += HELPER.outerWidth(pinnedTagView)

        // The title is measured with the avatar and both tag widths already used, matching where
        // onLayout places it.
        measureChildWithMargins(titleTextView, widthMeasureSpec, middleRowWidth, heightMeasureSpec, 0)
        var textHeight = HELPER.outerHeight(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, middleRowWidth, heightMeasureSpec, 0)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, middleRowWidth + HELPER.outerWidth(retweetIconView), heightMeasureSpec, 0)
        textHeight += max(HELPER.outerHeight(retweetIconView), HELPER.outerHeight(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, middleRowWidth, heightMeasureSpec, 0)

        measureChildWithMargins(subtitleTextView, widthMeasureSpec, middleRowWidth + HELPER.outerWidth(serviceIconView), heightMeasureSpec, 0)
        textHeight += max(HELPER.outerHeight(serviceIconView), HELPER.outerHeight(subtitleTextView))

        // The total height is the flipped line plus the tallest of the avatar, the text stack and
        // the topic tag. The pinned tag's height is not counted.
        height += max(HELPER.outerHeight(avatarImageView), max(textHeight, HELPER.outerHeight(relatedTopicTagView)))

        setMeasuredDimension(width, height)
    }

    override fun setInverted(inverted: Boolean) {
        // Colors change only on a real change of state. The background below is set on every call.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColors()
            flippedTitleTextView.setSpanColor(inverted)
            titleTextView.setSpanColor(inverted)
            subtitleTextView.setSpanColor(inverted)
            // The subtitle gets 70% white when inverted, otherwise the theme's tertiary text
            // color.
            subtitleTextView.setTextColor(if (inverted) AndroidUtils.getColorById(context, R.color.white_70) else AndroidUtils.resolveThemeColor(
                context,
                R.attr.textTertiary
            ))
        }
        setBackgroundResource(if (inverted) R.drawable.rich_item_white_selector else R.drawable.rich_item_grey_selector)
    }
}
