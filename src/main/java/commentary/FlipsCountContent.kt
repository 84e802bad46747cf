/*
 * Renders the number of commentaries inside a lazy-list item. The list is read from a State at
 * composition, so the count follows the list's current value. Skipping and tracing are wrapped
 * around the render as in the other item contents.
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import app.compose.renderComposable

internal class FlipsCountContent(
    private val commentaries: State<List<Commentary>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The mask 0x51 keeps bits 1, 16 and 64. The body is skipped only when 16 is the only one
        // of these set and the composer is skipping. For example, changed 16 can skip, while 17
        // always renders.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -124183527,
                    changed,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.FlipsSheetContent.<anonymous>.<anonymous>.<anonymous> (CommentaryPresenter.kt:671)"
                )
            }
            // The count is the size of the list read now, so an empty list shows 0.
            composer.renderComposable { FlipsCountDisplay(CommentaryPresenter.getCommentaryList(commentaries).size) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
