/*
 * Renders the flip attribution with its caption inside a lazy-list item, along with the service
 * badge, the reply and commenting flags, and the header's menu items. Four handlers are wired in.
 * A reply goes to the optional onEvent as an AttributionAuthor. Author and magazine taps open the
 * matching section link through the presenter. A mention goes to the presenter together with the
 * attribution's section links.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.compose.renderComposable
import app.feed.Mention
import app.feed.findAuthorSectionLink
import app.feed.findMagazineSectionLink

internal class SectionSheetItemContent(
    private val attribution: FlipAttribution,
    private val commentItem: CommentItem,
    private val allowReplies: Boolean,
    private val presenter: CommentaryPresenter,
    private val onEvent: ((CommentAuthor) -> Unit)?,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when, among bits 1, 16 and 64 of changed, 16 alone is set and
        // the composer is skipping.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1751550019,
                    changed,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous>.<anonymous> (CommentaryPresenter.kt:420)"
                )
            }
            composer.renderComposable {
            // Menu items are fetched with true and no commentary, whereas comment rows pass false
            // and their comment. The fediverse icon is shown only for the "activity" service.
            FlipAttributionWithCaption(
                attribution,
                commentItem.serviceBadgeUrl,
                if (commentItem.service == "activity") flipboard.core.R.drawable.ic_service_fediverse else null,
                allowReplies,
                commentItem.allowCommenting,
                presenter.commentaryViewModel.getCommentMenuItems(CommentaryPresenter.getActivity(presenter), true, null),
                {
                    // Does nothing when no onEvent was supplied.
                    onEvent?.invoke(CommentAuthor.AttributionAuthor(attribution))
                },
                {
                    // Nothing opens if the attribution has no section links or none of them
                    // matches the author.
                    attribution.sectionLinks?.findAuthorSectionLink()?.let {
                        presenter.onSectionLinkClicked(it)
                    }
                },
                {
                    // Likewise, nothing opens if no magazine link is found.
                    attribution.sectionLinks?.findMagazineSectionLink()?.let {
                        presenter.onSectionLinkClicked(it)
                    }
                },
                { mention: Mention ->
                    presenter.addMentionSuggestions(mention, attribution.sectionLinks)
                },
            )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
