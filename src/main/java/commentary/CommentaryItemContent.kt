/*
 * Renders one comment row of a lazy list. It picks the commentary at the given index, keeps a
 * remembered liked flag for it, and passes the row's badges, flags, menu items and click handlers
 * to CommentaryItem. A like click goes to the view model and also flips the local flag. A reply
 * click hands a CommentAuthor to the caller's onReplyClick, while author and mention taps go back
 * to the presenter. The outer replaceable group is opened before the remembered-value group and
 * closed after it, so the two groups stay nested.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.compose.renderComposable
import app.feed.Mention
import app.feed.findAuthorSectionLink
import com.flipboard.data.models.Commentary
import flipboard.service.FlipboardManager

class CommentaryItemContent(
    private val commentaries: List<Commentary>,
    private val allowReplies: Boolean,
    private val presenter: CommentaryPresenter,
    private val onReplyClick: (CommentAuthor) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller left the scope bits unset (changed and 0xe is 0), this asks the composer
        // and records 4 if scope changed or 2 if it did not.
        if ((changed and 0xe) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same step for index: when changed and 0x70 is 0, it records 32 if index changed or
        // 16 if not.
        if ((changed and 0x70) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when the composer is skipping and the masked dirty bits equal
        // 146. For example, changed 0 with neither argument changed gives 2 or 16 = 18, so the row
        // is rendered.
        if ((dirty and 0x2db) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The start and end trace markers wrap the body only while a trace is running.
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // This throws if index is outside the captured list, so the list must have at least as
            // many items as the lazy list was told to show.
            val commentary: Commentary = commentaries[index]
            composer.startReplaceableGroup(-1617072641)
            composer.startReplaceableGroup(-1617072626)
            // The liked state is created once and then kept across recompositions
            var rememberedLiked = composer.rememberedValue()
            if (rememberedLiked === Composer.Empty) {
                // The flag is seeded from the view model only on first composition, and the id
                // must be non-null or this throws. Later liked changes in the view model do not
                // reset the remembered flag.
                rememberedLiked = mutableStateOf(presenter.commentaryViewModel.isCommentLiked(commentary.id!!))
                composer.updateRememberedValue(rememberedLiked)
            }
            @Suppress("UNCHECKED_CAST")
            val liked = rememberedLiked as MutableState<Boolean>
            composer.endReplaceableGroup()
            val flipboardManager = FlipboardManager.instance
            val serviceBadge = flipboardManager.getServiceIcon(commentary.service)
            val fediverseServiceBadgeIcon =
                if (commentary.service == "activity") flipboard.core.R.drawable.ic_service_fediverse else null
            val allowCommenting = allowReplies
            // A guest is someone viewing an "activity" comment with no logged-in user. Because the
            // row receives !isGuest, comments from any other service always pass true.
            val isGuest = commentary.service == "activity" && !FlipboardManager.instance.currentUser.isLoggedIn()
            // The flag is read here, so the row receives the liked value as of this composition.
            val isLiked = CommentaryPresenter.readBooleanState(liked)
            val menuItems =
                presenter.commentaryViewModel.getCommentMenuItems(CommentaryPresenter.getActivity(presenter), false, commentary)
            val onReplyAction = {
                onReplyClick(CommentAuthor.CommentaryAuthor(commentary, commentary.authorDisplayName))
            }
            // Both writes use the negation of the flag as it stands before the local write, so the
            // view model and the row agree. For example, liked false leads to setLiked(id, true),
            // and the flag then becomes true.
            val onLikeClick = {
                presenter.commentaryViewModel.setLiked(
                    commentary.id!!,
                    !CommentaryPresenter.readBooleanState(liked)
                )
                CommentaryPresenter.writeBooleanState(
                    liked,
                    !CommentaryPresenter.readBooleanState(liked)
                )
            }
            // Does nothing when the comment has no section links or none of them is found for the
            // author.
            val onAuthorClick: () -> Unit = {
                commentary.sectionLinks?.findAuthorSectionLink()?.let {
                    presenter.onSectionLinkClicked(it)
                }
            }
            // Sends the mention together with this comment's own section links, which may be null.
            val onMentionTap = { mention: Mention ->
                presenter.addMentionSuggestions(mention, commentary.sectionLinks)
            }
            composer.renderComposable {
            CommentaryItem(
                commentary,
                serviceBadge,
                fediverseServiceBadgeIcon,
                allowCommenting,
                !isGuest,
                isLiked,
                menuItems,
                onReplyAction,
                onLikeClick,
                onAuthorClick,
                onMentionTap,
            )
            }
            // Closes the outer group opened before the remembered-value group, keeping the two
            // properly nested.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
