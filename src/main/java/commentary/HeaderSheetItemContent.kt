/*
 * Renders the status header for the comment item's context inside a lazy-list item, passing along
 * whether replies are allowed and a mention handler. When a mention is tapped, the handler sends
 * it to the presenter together with the context item's section links, which are read at tap time.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.feed.Mention
import app.compose.renderComposable

internal class HeaderSheetItemContent(
    private val commentItem: CommentItem,
    private val allowReplies: Boolean,
    private val presenter: CommentaryPresenter,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when, among bits 1, 16 and 64 of changed, 16 alone is set and
        // the composer is skipping. For example, changed 16 skips and 17 renders.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1752953119,
                    changed,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:404)"
                )
            }
            // The mention lambda reads commentItem.contextItem.sectionLinks when it is invoked,
            // not when it is composed.
            composer.renderComposable {
                ContextStatusHeader(
                    commentItem.contextItem,
                    allowReplies,
                    { mention: Mention ->
                        presenter.addMentionSuggestions(mention, commentItem.contextItem.sectionLinks)
                    },
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
