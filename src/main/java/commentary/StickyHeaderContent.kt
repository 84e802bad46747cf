/*
 * Renders the header for the comment item's context inside a lazy-list item. It uses only the item
 * given at construction and has no handlers or flags.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.compose.renderComposable

internal class StickyHeaderContent(
    private val commentItem: CommentItem,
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
                    337502037,
                    changed,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:414)"
                )
            }
            // The context item is read from the constructor's comment item each time the header
            // renders.
            composer.renderComposable {
                ContextItemHeader(
                    commentItem.contextItem,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
