/*
 * Renders a status note FeedItem as a Compose card inside a ComposeView that the FrameLayout
 * hosts. bind turns the item into a Commentary and a comment count, both held in Compose state, so
 * each write recomposes NoteCard. The view keeps one observer on the current item: bind moves it
 * from the old item to the new one, and attach and detach add and remove it. Taps go through
 * companion functions that launch sections or comments from the activity ActionTracker finds for
 * the view. The text-size and overlay states are per note, and the companion's read and write
 * helpers let callback objects change them.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ads2.ActionTracker
import app.feed.Mention
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/**
 * A status note (a short post written in the app) shown as a card: the note's text, sized down
 * until it fits, its author and the magazine it was added to, and its comment count. Tapping the
 * author or magazine opens that section; tapping the comment count opens the comments.
 */
class CommentaryItemView(context: Context) : FrameLayout(context), FeedItemView {

    /** Font sizes of the note text, from the largest down; each step goes one size down. */
    enum class TextSize(val fontSize: TextUnit) {
        LARGE(28.sp),
        MEDIUM(22.sp),
        SMALL(17.sp);

        /**
         * Clamped at the last entry, so stepping down from SMALL (ordinal 2) gives min(3, 2) = 2,
         * which is SMALL again. LARGE steps to MEDIUM, then to SMALL. The result depends on
         * declaration order.
         */
        val sizeDown: TextSize
            get() = values()[minOf(ordinal + 1, values().size - 1)]
    }

    /**
     * Set only by bind. The isInitialized checks keep attach and detach from touching it before
     * the first bind, while getItem called before bind throws.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Null until bind supplies one. While it is null, showCommentary does nothing.
     */
    private var section: Section? = null
    /**
     * A plain field, not Compose state, so calling setNGL does not by itself recompose the card's
     * maxLines.
     */
    private var isNgl = false
    private val commentary = mutableStateOf<Commentary?>(null)
    private val commentCount = mutableStateOf(0)
    /**
     * One instance is created per view, so the same object passed to addObserver can later be
     * passed to removeObserver.
     */
    private val commentaryObserver = CommentaryObserver(this)
    private val composeView = ComposeView(context)

    init {
        addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Sets the content once. Later note changes reach the card only through the commentary and
        // commentCount states.
        composeView.setContent { NoteCard() }
    }

    /** In the scrolling (NGL) feed the card takes its own height instead of filling a page area. */
    fun setNGL(ngl: Boolean) {
        isNgl = ngl
        // Keeps any layout params already set and changes only their height. The assignment goes
        // through setLayoutParams, which requests a new layout.
        layoutParams = (layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)).apply {
            height = if (ngl) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT
        }
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = isNgl

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the earlier content and observer as they were.
        item ?: return
        // Stops updates from the previously bound item before switching, so they can no longer
        // change this view's count.
        if (this::feedItem.isInitialized) {
            feedItem.removeObserver(commentaryObserver)
        }
        feedItem = item
        this.section = section
        item.addObserver(commentaryObserver)
        commentary.value = item.toCommentary()
        commentCount.value = item.commentary.commentCount()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-registers the observer and re-reads the count, because changes made while the view
        // was detached were not observed.
        if (this::feedItem.isInitialized) {
            feedItem.addObserver(commentaryObserver)
            refreshCommentary(this, feedItem)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (this::feedItem.isInitialized) {
            feedItem.removeObserver(commentaryObserver)
        }
    }

    @Composable
    private fun NoteCard() {
        // Nothing is drawn until bind has set a note.
        val note = commentary.value ?: return
        // A new state pair for every note, so each starts large and shrinks until it fits.
        val textSize = androidx.compose.runtime.remember(note) { mutableStateOf(TextSize.LARGE) }
        val overlayShown = androidx.compose.runtime.remember(note) { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // In the NGL feed the text is cut at 8 lines; on a page it has no line limit.
            Text(
                text = note.text.orEmpty(),
                fontSize = readTextSize(textSize).fontSize,
                maxLines = if (isNgl) 8 else Int.MAX_VALUE,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                onTextLayout = TextLayoutCallback(textSize, overlayShown),
                modifier = Modifier.fillMaxWidth().drawWithContent(OverlayDrawer(overlayShown)),
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = note.authorDisplayName.orEmpty(),
                fontSize = 14.sp,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                modifier = Modifier.clickable(onClick = OpenFirstSectionLinkAction(note, this@CommentaryItemView)),
            )
            // Shown only when some section link is a magazine with a non-null title. The first
            // such link is the one used.
            note.sectionLinks?.firstOrNull { it.isMagazine }?.title?.let { magazineTitle ->
                Text(
                    text = magazineTitle,
                    fontSize = 12.sp,
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                    modifier = Modifier.clickable(onClick = OpenLastSectionLinkAction(note, this@CommentaryItemView)),
                )
            }
            // The line is hidden at zero comments. A count of 1 uses the single format; any other
            // count uses the multiple format, e.g. 3 is formatted with "3".
            if (commentCount.value > 0) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = resources.getString(
                        if (commentCount.value == 1) R.string.comment_single_inline_format else R.string.comments_multiple_inline_format,
                        commentCount.value.toString()
                    ),
                    fontSize = 12.sp,
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
                    modifier = Modifier.clickable(onClick = ShowCommentaryAction(this@CommentaryItemView)),
                )
            }
        }
    }

    companion object {

        /**
         * The navigation origin passed with both section launches and comment opening.
         */
        private const val NAV_FROM = "layout"

        /** The note as a [Commentary]: its text, author and links. */
        private fun FeedItem.toCommentary() = Commentary(
            id = id,
            type = "status",
            service = service,
            text = statusText ?: plainText,
            authorDisplayName = authorDisplayName,
            authorUsername = authorUsername,
            userId = userid,
            sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() },
            sourceURL = sourceURL,
        )

        fun openSectionLink(view: CommentaryItemView, link: ValidSectionLink) {
            SectionLauncher.fromSectionLink(link).navigate(ActionTracker.getActivity(view), NAV_FROM)
        }

        fun isOverlayShown(overlayShown: MutableState<Boolean>): Boolean = overlayShown.value

        fun writeOverlayShown(overlayShown: MutableState<Boolean>, shown: Boolean) {
            overlayShown.value = shown
        }

        fun readTextSize(textSize: MutableState<TextSize>): TextSize = textSize.value

        fun writeTextSize(textSize: MutableState<TextSize>, size: TextSize) {
            textSize.value = size
        }

        /** The item's comments or likes changed: show the new count. */
        fun refreshCommentary(view: CommentaryItemView, item: FeedItem) {
            // Only the count is refreshed; the note text stays as it was when bound.
            view.commentCount.value = item.commentary.commentCount()
        }

        /** Opens the comments of the note. */
        fun showCommentary(view: CommentaryItemView) {
            val section = view.section ?: return
            SectionActionDispatcher.dispatchCommentWithSocial(
                SectionNavigationArgs(ActionTracker.getActivity(view), section, NAV_FROM),
                CommentOptions.ItemCommentOptions(view.feedItem)
            )
        }

        /** A mention in the note was tapped: open the mentioned person's profile. */
        fun insertMention(view: CommentaryItemView, commentary: Commentary, mention: Mention) {
            // Uses the note's own author link when its userId matches the mention. Otherwise it
            // builds an author link from the mention. If the mention has no remoteId, the return
            // inside the argument list leaves the whole function, so nothing opens.
            val link = commentary.sectionLinks?.firstOrNull { it.userId == mention.userId && it.isAuthor }
                ?: ValidSectionLink(
                    remoteId = mention.remoteId ?: return,
                    type = "author",
                    title = mention.userDisplayName,
                    userId = mention.userId,
                    username = mention.username,
                )
            openSectionLink(view, link)
        }
    }
}
