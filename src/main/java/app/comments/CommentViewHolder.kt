/*
 * Renders one Commentary in a RecyclerView row: author name and avatar, body text with section
 * links, relative timestamp, an icon for non-Flipboard services, a reply/more actions line, and
 * up/down vote toggles. bind() stores the comment, parent, reply item and reply mode in fields,
 * and the click listeners set up in init and the clickable spans built later read those fields, so
 * bind must run before any tap is handled. A vote tap updates the toggles and the actions text on
 * the spot, then reports the new state through VoteListener. The removal state hides the actions
 * row and shows a progress view instead.
 */
package app.comments

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.TextFitUtils
import app.support.getRelativeTimeTiny
import app.util.AgentInfoHolder
import app.util.ColorUtils
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionTextHelper
import flipboard.model.Commentary
import flipboard.model.Commentary.CommentVote
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import flipboard.util.SocialHelper

/**
 * handler supplies the comment input and the startReplyToComment call used by the reply span;
 * onVoteListener receives every vote change made here.
 */
class CommentViewHolder(
    val handler: CommentReplyState,
    private val onVoteListener: VoteListener,
    itemView: View
): RecyclerView.ViewHolder(itemView) {

    private val avatarImageView: ImageView by bindView(R.id.comment_avatar)
    private val usernameTextView: TextView by bindView(R.id.comment_name)
    private val commentBodyTextView: TextView by bindView(R.id.comment_body)
    private val commentActionsTextView: TextView by bindView(R.id.comment_stats)
    private val timestampTextView: TextView by bindView(R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(R.id.comment_service_icon)
    private val commentActionsView: View by bindView(R.id.comment_actions_layout)
    private val commentRemovingStatusView: View by bindView(R.id.comment_removing_status_layout)
    private val commentRemovingProgressView: FLBusyView by bindView(R.id.comment_removing_progress)

    private val replyButtonLabel: String by bindString(R.string.reply_button)
    private val tagsSeparator: String by bindString(R.string.list_tags_separator)
    private val moreButtonLabel: String by bindString(R.string.more_button)
    private val upvotedLabel: String by bindString(R.string.upvoted_label)
    private val downvotedLabel: String by bindString(R.string.downvoted_label)

    private val avatarSize: Int by bindDimen(R.dimen.content_drawer_notification_avatar)
    private val marginLarge: Int by bindDimen(R.dimen.comments_view_margin_large)
    private val indentMargin: Int by bindDimen(R.dimen.comments_view_margin_indent)
    private val context = itemView.context

    /**
     * Begins with the reply/more text and appends a separator plus a bold label only for UP or
     * DOWN. For UP with a logged-in user on a non-response, this gives reply label, separator,
     * more label, separator, bold upvoted label; for NONE it is just the actions text.
     */
    private fun buildVoteText(vote: CommentVote): SpannableStringBuilder {
        var builder = buildActionsText()
        if (vote != Commentary.CommentVote.NONE) {
            builder.append(tagsSeparator)
            builder = TextFitUtils.appendTypefaceSpan(builder, if (vote == Commentary.CommentVote.UP) upvotedLabel else downvotedLabel,
                FlipboardManager.instance.boldTypeface)
        }
        return builder
    }

    /**
     * Hidden comments drop to 40% opacity on avatar, name, timestamp and body; the vote toggles
     * and actions line keep full opacity.
     */
    private fun setDimmed(dimmed: Boolean) {
        avatarImageView.alpha = if (dimmed) 0.4f else 1f
        timestampTextView.alpha = if (dimmed) 0.4f else 1f
        usernameTextView.alpha = if (dimmed) 0.4f else 1f
        commentBodyTextView.alpha = if (dimmed) 0.4f else 1f
    }

    /**
     * UP and DOWN are distinct values, so at most one toggle ends up checked; NONE clears both.
     */
    private fun updateVoteState(vote: CommentVote) {
        upvoteToggle.isChecked = vote == CommentVote.UP
        downvoteToggle.isChecked = vote == CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(vote)
    }

    /**
     * Reading this before bind throws UninitializedPropertyAccessException, and the author and
     * vote listeners below read it.
     */
    lateinit var comment: Commentary;
    /**
     * Called by the "more" span; while null, tapping "more" does nothing.
     */
    var onShowReplies: (() -> Unit)? = null
    /**
     * Read only by the reply span, and only when replyMode is 1.
     */
    private var parentComment: Commentary? = null
    private lateinit var replyItem: FeedItem
    /**
     * Also sets the row's start padding through computeIndent; only bind assigns it.
     */
    var replyMode: Int = 0
        private set

    init {
        commentRemovingProgressView.indeterminateDrawable.setColorFilter(
            ColorUtils.getTintFilterForResource(itemView.context, R.color.brand_red))

        // One listener is shared by name and avatar; when the comment has no author section link,
        // the tap does nothing.
        val authorClickListener = View.OnClickListener {
            val section = comment.findAuthorSectionLink()
            if (section != null) {
                val launcher = SectionLauncher.fromFeedLink(section)
                launcher.open(itemView.context, "social_card")
            }
        }
        usernameTextView.setOnClickListener(authorClickListener)
        avatarImageView.setOnClickListener(authorClickListener)

        // If the context does not unwrap to a FlipboardActivity, the tap is ignored. Comments that
        // are not Flipboard comments get a join prompt instead of a vote.
        upvoteToggle.setOnClickListener {
            val activity = AgentInfoHolder.unwrapContext(itemView.context) as? FlipboardActivity
            if (activity !== null) {
                if (SocialHelper.isFlipboardComment(comment)) {
                    downvoteToggle.isChecked = false
                    // The new state is the inverse of the current check: unchecked gives UP with
                    // "upvote", and checked gives NONE with "cancel_upvote". The downvote is
                    // cleared first so both are never checked.
                    val upvoted = !upvoteToggle.isChecked
                    upvoteToggle.isChecked = upvoted
                    val voteState = if (upvoted) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
                    // The text is rebuilt before the listener runs, so the row shows the new vote
                    // without waiting for the listener.
                    commentActionsTextView.text = buildVoteText(voteState)
                    onVoteListener.onVote(activity, comment, if (upvoted) Commentary.CommentVote.UP else Commentary.CommentVote.NONE, if (upvoted) "upvote" else "cancel_upvote")
                } else {
                    SocialHelper.promptJoinToVote(activity)
                }
            }
        }
        // Mirrors the upvote handler: it clears the upvote and sends DOWN with "downvote", or NONE
        // with "cancel_downvote".
        downvoteToggle.setOnClickListener {
            val activity = AgentInfoHolder.unwrapContext(itemView.context) as? FlipboardActivity
            if (activity !== null) {
                if (SocialHelper.isFlipboardComment(comment)) {
                    upvoteToggle.isChecked = false
                    val downvoted = !downvoteToggle.isChecked
                    downvoteToggle.isChecked = downvoted
                    val voteState = if (downvoted) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
                    commentActionsTextView.text = buildVoteText(voteState)
                    onVoteListener.onVote(activity, comment, if (downvoted) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE, if (downvoted) "downvote" else "cancel_downvote")
                } else {
                    SocialHelper.promptJoinToVote(activity)
                }
            }
        }
    }

    /** Whether the comment is being removed (its actions give way to a progress view). */
    var isCommentRemoving: Boolean = false
        /**
         * A plain setter would compile to setCommentRemoving(boolean) on the JVM, the same
         * signature as the function below. The rename avoids that clash.
         */
        @JvmName("assignCommentRemoving")
        set(value) {
            field = value
            setCommentRemoving(value)
        }

    /**
     * Changes views only; the isCommentRemoving field keeps its value when this is called
     * directly, as bind does.
     */
    fun setCommentRemoving(isRemoving: Boolean) {
        // Turning off clickability stops the author listener from opening a section while removal
        // is in progress.
        avatarImageView.isClickable = !isRemoving
        usernameTextView.isClickable = !isRemoving
        commentRemovingStatusView.visibility = if (isRemoving) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isRemoving) View.GONE else View.VISIBLE
    }

    /**
     * The fields are assigned first because buildActionsText and its spans read comment,
     * parentComment, replyItem and replyMode.
     */
    fun bind(comment: Commentary, replyItem: FeedItem, replyMode: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.replyItem = replyItem
        this.replyMode = replyMode

        // Resets removal state that a recycled holder may carry from a previous comment.
        setCommentRemoving(false)

        usernameTextView.text = comment.authorDisplayName
        // For example, replyMode 2 gives start padding marginLarge + 2 × indentMargin; the other
        // three paddings stay as they were.
        itemView.setPaddingRelative(computeIndent(replyMode), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val placeholder = SectionTextHelper.createAvatarDrawable(context, comment.authorDisplayName, avatarSize)
        // Clearing first keeps a recycled row from showing the previous author's avatar while the
        // new image loads.
        avatarImageView.setImageDrawable(null)
        val imageUrl = comment.authorImage?.getBestFitUrl(avatarSize, avatarSize)
        // A null or blank URL falls back to the generated placeholder; the !! on placeholder
        // throws if createAvatarDrawable returned null.
        if (!(imageUrl == null || imageUrl.isBlank())) {
            ImageLoader.forContext(context).withCache().load(imageUrl)
                    .placeholder(placeholder!!).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholder)
        }

        val textColor = AndroidUtils.resolveThemeColor(context, R.attr.textPrimary)
        // The section links become spans in the body text, which uses the theme's primary text
        // color.
        val sectionLinkSpan = TextFitUtils.buildTextWithLinks(comment.text, comment.sectionLinks, null, null, "sectionLink", textColor, null)
        commentBodyTextView.text = sectionLinkSpan


        // Long press is enabled only when the comment can be deleted or reported.
        itemView.isLongClickable = comment.canDelete || SocialHelper.canReportComment(comment)

        val dateCreated = comment.dateCreated
        val timeString: String = dateCreated.getRelativeTimeTiny(context)
        timestampTextView.text = timeString

        val serviceId = comment.service
        // A null service id or "flipboard" counts as native and hides the service icon; any other
        // id shows the configured service's icon.
        val isExternalService = !(serviceId == null || serviceId == "flipboard")
        if (isExternalService) {
            val serviceInfo = FlipboardManager.instance.getConfigServiceOrDefault(comment.service)
            val iconUrl = serviceInfo.getIcon()
            if (iconUrl != null) {
                ImageLoader.forContext(context).load(iconUrl).intoView(serviceIconView)
            }
        }
        serviceIconView.visibility = if (isExternalService) View.VISIBLE else View.GONE

        // enableLinks lets the ClickableSpans respond to taps. updateVoteState below replaces this
        // text with the vote-aware version.
        commentActionsTextView.text = buildActionsText()
        TextFitUtils.enableLinks(commentActionsTextView)
        setDimmed(comment.hidden)
        // The !! throws if the comment has no vote state.
        val voteState = comment.getCommentVoteState()!!
        updateVoteState(voteState)
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE

        // Responses and logged-out users get no vote toggles.
        val hideVoting = comment.isResponse || !FlipboardManager.instance.currentUser.isLoggedIn
        upvoteToggle.visibility = if (hideVoting) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (hideVoting) View.GONE else View.VISIBLE
    }

    /**
     * Builds the spans fresh on each call, so they capture the current fields. The reply span is
     * added only for non-response comments when a user is logged in; "more" is added in every
     * case.
     */
    private fun buildActionsText(): SpannableStringBuilder {
        var builder = SpannableStringBuilder()
        if (!comment.isResponse && FlipboardManager.instance.currentUser.isLoggedIn) {
            val replyButtonSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Clearing first keeps mentions from an earlier reply out of this one.
                    handler.commentInput.clearMentions()
                    val parentComment = parentComment
                    // In reply mode 1, reply to the parent comment and mention this comment's author
                    if (replyMode == 1 && parentComment != null) {
                        handler.commentInput.addMention(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                        handler.startReplyToComment(replyItem, parentComment)
                    } else {
                        handler.startReplyToComment(replyItem, comment)
                    }
                    AndroidUtils.focusAndShowKeyboard(handler.commentInput)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // No underline and the tertiary text color make the span look like a plain
                    // label.
                    ds.isUnderlineText = false
                    ds.color = AndroidUtils.resolveThemeColor(context, R.attr.textTertiary)
                }
            }
            builder = TextFitUtils.appendClickableSpan(builder, replyButtonLabel, replyButtonSpan)
            builder.append(tagsSeparator)
        }
        val moreButtonSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onShowReplies?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = AndroidUtils.resolveThemeColor(context, R.attr.textTertiary)
            }
        }
        builder = TextFitUtils.appendClickableSpan(builder, moreButtonLabel, moreButtonSpan)

        return builder
    }

    /**
     * usageAction is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote", matching
     * the voteState that is sent.
     */
    interface VoteListener {
        fun onVote(context: FlipboardActivity, comment: Commentary, voteState: CommentVote, usageAction: String)
    }

    /**
     * Start padding for a comment at the given indentation level
     */
    private fun computeIndent(indentationLevel: Int): Int {
        // Level 0 gives marginLarge; each extra level adds one indentMargin, so level 1 gives
        // marginLarge + indentMargin.
        return marginLarge + indentationLevel * indentMargin
    }

    companion object
}
