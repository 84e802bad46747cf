/*
 * Renders the body of the toxic-comment confirmation dialog as HTML text built from a string
 * resource, and wraps that render in the usual skip and trace handling.
 */
package commentary

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import typography.HtmlText
import app.compose.renderComposable

internal class ToxicCommentDialogContent(
    private val presenter: CommentaryPresenter,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The mask 0xb keeps bits 1, 2 and 8. The body is skipped only when 2 is the only one of
        // these set and the composer is skipping, so changed 2 can skip while 3 always renders.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -969615329,
                    changed,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.DisplayToxicCommentDialogIfPresent.<anonymous>.<anonymous> (CommentaryPresenter.kt:750)"
                )
            }
            // The message is resolved inside the composable, so it comes from the resources of the
            // current composition's configuration.
            composer.renderComposable {
                HtmlText(
                    stringResource(flipboard.core.R.string.toxic_comment_confirmation_message),
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
