/*
 * Binds one feed item and section to a vertical bar that holds a Compose core-actions bar, a more
 * button, an attribution view and a caption. bind() fills the action states (visibility, enabled
 * flags, service mode and counts), builds the caption from the attribution's text and section
 * links, and wires the click handlers for actions, caption and the more button. While the view is
 * attached and the item has social actions, a single commentary listener is registered on the
 * current item. onAttachedToWindow and onDetachedFromWindow add and remove it, and bind() moves it
 * when the item changes. onMeasure decides on every pass whether the caption and its comment-box
 * decoration are shown.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.ads2.ActionTracker
import app.ads2.SnackbarHelper
import app.ads2.linkifySectionLinks
import app.util2.AndroidUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.accountService

class ItemActionBar : LinearLayout {
    var item: FeedItem? = null
    var section: Section? = null
    /**
     * Tracks the last applied mode so that setInverted only restyles the children when the value
     * actually changes.
     */
    private var inverted: Boolean = false
    private var configService: ConfigService? = null
    private var showCommentBoxDecoration = false
    private val coreActionsBar: CoreActionsBar by ViewBindings.bindView(this, R.id.item_action_bar_core_actions_bar)
    private val moreButton: FLChameleonImageView by ViewBindings.bindView(this, R.id.item_action_bar_more_button)
    val attribution: ItemActionBarAttribution by ViewBindings.bindView(this, R.id.item_action_bar_attribution)
    private val captionView by ViewBindings.bindView<FLTextView>(this, R.id.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by ViewBindings.bindView(this, R.id.item_action_bar_comment_box)
    /**
     * The same listener instance is added to and removed from whichever item is current, so
     * removal must use this exact object.
     */
    private val observer: CommentaryChangedListener = CommentaryChangedListener(this)
    /**
     * Set in bind(); the attach and detach hooks register the observer only when it is true.
     */
    private var hasSocialActions = false


    /**
     * The layout is inflated into this view before any bound child is used, because the lazy
     * bindings look up their ids inside it.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(R.drawable.rich_item_grey_selector)
    }

    /**
     * The like and flip counts depend on whether the section is a special feed; a null section
     * counts as false.
     */
    internal fun updateCounts(item: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates
        val commentary = item.commentary
        coreActionStates.like.count= commentary.likeCount((section?.isSpecialFeed == true))
        coreActionStates.like.active = item.isLiked
        coreActionStates.comment.count = commentary.commentCount()
        coreActionStates.flip.count = commentary.shareCount(section?.isSpecialFeed == true)
    }

    private fun updateColors() {
        // Updates the core actions bar to show the appropriate mode (light or dark)
        coreActionsBar.backgroundAlwaysDark = inverted
        SnackbarHelper.applyInverted(moreButton, inverted, false)
    }

    /**
     * Rebinding a recycled view first detaches the observer from the previous item. It is only
     * attached when the view was on screen and that item had social actions.
     */
    fun bind(section: Section, item: FeedItem, view: View) {
        if (isAttachedToWindow && hasSocialActions) {
            this.item?.removeObserver(observer)
        }
        this.item = item
        this.section = section
        // An item with no social service name, or no account service, falls back to "flipboard"
        // for both the config lookup and the bar mode.
        val serviceName = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.shared.getConfigServiceOrDefault(serviceName)

        val coreActionStates = coreActionsBar.coreActionStates

        val accountId = item.accountService() ?: "flipboard"
        coreActionStates.mode = ServiceType.fromServiceId(accountId)

        // Like is shown only when the item is likeable and the current user does not hide likes.
        // Both like and flip stay visible but are disabled in special feeds.
        coreActionStates.like.visible =
            (item.isLikeable() && !FlipboardManager.shared.currentUser.shouldHideLikes())
        coreActionStates.like.enabled = !section.isSpecialFeed
        coreActionStates.comment.visible = true
        coreActionStates.flip.visible = item.getCanShareLink()
        coreActionStates.flip.enabled = !section.isSpecialFeed
        coreActionStates.share.visible = item.canShareUrl();
        updateColors()

        // Counts are refreshed only for items with a social activity id or the "flipboard"
        // service. Other items keep whatever counts the bar already holds.
        hasSocialActions = item.socialActivityId != null || item.service.equals("flipboard")
        if (hasSocialActions) {
            if (isAttachedToWindow) {
                item.addObserver(observer)
            }
            updateCounts(item)
        }

        var attributionText: FeedItem? = null;

        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = VISIBLE
            attributionText = attribution.bindAttribution(section, item)
            //don't show caption if it matches title
            if (item.isImage) {
                if (item.title == attributionText?.text) {
                    attributionText = null
                }
            }
        } else {
            if (item.isStatus) {
                attribution.visibility = VISIBLE
                attributionText = attribution.bindItem(section, item)
                //don't show caption if it is the item itself
                if (item === attributionText) {
                    attributionText = null
                }

            } else {
                // INVISIBLE rather than GONE keeps the attribution's space in the layout.
                attribution.visibility = INVISIBLE
            }
        }

        var caption: CharSequence? = null
        if (attributionText != null) {
            val text = attributionText.text
            if (text != null) {
                val sectionLinks: List<FeedSectionLink>? = attributionText.sectionLinks
                var validSectionLinks: MutableList<ValidSectionLink>? = null

                // Links that fail toValidSectionLink are skipped. If the item has no section links
                // at all, null is passed on instead of an empty list.
                if (sectionLinks != null) {
                    validSectionLinks = mutableListOf<ValidSectionLink>()
                    for (validSectionLink in sectionLinks) {
                        val link = validSectionLink.toValidSectionLink()
                        if (link != null) {
                            validSectionLinks.add(link)
                        }
                    }
                }

                // Section links are coloured link_blue, and tapping one opens that section tagged
                // "layout".
                caption = text.linkifySectionLinks(
                    validSectionLinks,
                    AndroidUtils.getColorById(context, R.color.link_blue),
                    null,
                    false,
                    section.remoteId
                ) { sectionLink: ValidSectionLink ->
                    SectionActionDispatcher.openSectionLink(
                        context,
                        sectionLink,
                        "layout"
                    )
                }
            }
        }
        setCaption(attributionText, caption)

        // Each provider lambda captures this bind's section, item and host view, so rebinding
        // replaces them. Flip and external repost differ only in the service passed: null for
        // flip, item.service for repost.
        coreActionsBar.onCoreActionClick = SectionActionDispatcher.createActionHandler(
            provideContext = {
                SectionNavigationArgs(
                    flipboardActivity = ActionTracker.findActivity(this),
                    section = section,
                    navFrom = "layout"
                )
            },
            provideLikeInfo = {ItemViewParams.ItemViewItemParams(item, itemView = view)},
            provideCommentInfo = {CommentOptions.ItemCommentOptions(item,false,item.isStatus)},
            provideFlipInfo = {SectionItemRequest.FeedItemTarget(item,null,item.topicName)},
            provideShareInfo = {SheetOptions.ItemSheetOptions(item)},
            provideExternalRepostInfo = {SectionItemRequest.FeedItemTarget(item,item.service,item.topicName)},
            provideMastodonBoostInfo = {FeedItemHolder(item)}
        )

        // The listener captures this bind's section and item; the tapped view is passed on as the
        // menu anchor.
        moreButton.setOnClickListener {
            showMoreMenu(this, section, item, it)
        }
    }

    fun getShowCommentBoxDecoration(): Boolean {
        return showCommentBoxDecoration
    }

    /**
     * Hiding the decoration uses GONE, so it frees its layout space.
     */
    fun setShowCommentBoxDecoration(showCommentBoxDecoration: Boolean) {
        this.showCommentBoxDecoration = showCommentBoxDecoration
        commentBoxDecorationView.visibility = if (showCommentBoxDecoration) VISIBLE else GONE
    }

    /**
     * Re-registering on attach also refreshes the counts, since changes made while the view was
     * detached were not observed.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasSocialActions) {
            val item = item
            if (item != null) {
                item.addObserver(observer)
                updateCounts(item)
            }
        }
    }

    /**
     * Mirrors onAttachedToWindow so a detached view does not stay registered on its item.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialActions) {
            val item = item
            if (item != null) {
                item.removeObserver(observer)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        // The caption is hidden when the offered height is 300dp or less, converted to pixels for
        // the current display density. For example, on a 3x-density screen the threshold is 900px.
        val tooSmall = maxHeight <= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 300f,
            getResources().getDisplayMetrics()
        )

        // This runs on every measure pass, so it overrides the decoration visibility that
        // setCaption set, based on the text actually in the caption view.
        val shouldHideComment = tooSmall || (captionView.getText().length <= 0)

        captionView.setVisibility(if (shouldHideComment) GONE else VISIBLE)
        setShowCommentBoxDecoration(!shouldHideComment)

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setInverted(inverted: Boolean) {
        if (inverted != this.inverted) {
            this.inverted = inverted
            updateColors()
            val context = getContext()
            // When inverted the caption text is white; otherwise it uses the theme's textPrimary
            // attribute.
            val textColor = if (inverted)
                AndroidUtils.getColorById(context, R.color.white)
            else
                AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
            attribution.inverted = this.inverted
            captionView.setTextColor(textColor)
            captionView.setSpanColor(inverted)
            commentBoxDecorationView.inverted = inverted
        }
    }

    fun setCaption(item: FeedItem?, caption: CharSequence?) {
        // Retweet-text items get an empty caption. The decoration still follows whether a caption
        // was built, until onMeasure re-checks the actual text.
        if (item != null && item.isRetweetText) {
            captionView.text = null
        } else {
            captionView.text = caption
        }
        setShowCommentBoxDecoration(caption != null)
        val section = section
        // Uses the section field set by bind(). The caption is only tappable when item, section
        // and caption are all present.
        if (item == null || section == null || caption == null) {
            captionView.setOnClickListener(null)
        } else {

            captionView.setOnClickListener { view ->
                openItem(this,
                    section,
                    item,view);
            }
        }
    }

    companion object {
        // openItem — dispatched when the user taps the caption
        private fun openItem(ref: ItemActionBar, section: Section, item: FeedItem, view: View) {
            // Caption taps dispatch the comment flow with social context, tagged "layout_item".
            // The third option flag is always true here, whereas bind() passes item.isStatus for
            // the comment action.
            SectionActionDispatcher.dispatchCommentWithSocial(
                SectionNavigationArgs(ActionTracker.findActivity(ref), section, "layout_item"),
                CommentOptions.ItemCommentOptions(item,false,true)
            )
        }

        // showMoreMenu — dispatched when the user taps the more button
        private fun showMoreMenu(ref: ItemActionBar, section: Section, item: FeedItem, view: View) {
            val navArgs = SectionNavigationArgs(ActionTracker.findActivity(ref), section,
                "layout")
            // The more menu is told the item is social media when the bar's mode, set in bind(),
            // is EXTERNAL or MASTODON.
            val isSocialMedia = ref.coreActionsBar.coreActionStates.mode == ServiceType.EXTERNAL ||
                (ref.coreActionsBar.coreActionStates.mode == ServiceType.MASTODON)
            SectionActionDispatcher.dispatchSectionAction(navArgs,
                ActionBarState.ItemActionBarState(item,view,false,false,isSocialMedia))
            }
    }
}
