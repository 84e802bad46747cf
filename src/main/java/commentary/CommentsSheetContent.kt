/*
 * Composable content for an animated-visibility block: a floating action button tinted with the
 * brand_red color resource and showing the comment icon. Tapping it reports who the new comment
 * should answer.
 */
package commentary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.res.colorResource
import flipboard.core.R

internal class CommentsSheetContent(
    private val callback: (CommentAuthor?) -> Unit,
    private val item: CommentItem,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope) = renderSheet(scope)

    @Composable
    private fun renderSheet(scope: AnimatedVisibilityScope) {
        // Resolved from resources on each composition rather than stored in the instance.
        val buttonColor = colorResource(R.color.brand_red)
        FloatingActionButton(
            onClick = {
                val authorItem = item.flipAttribution
                callback(if (authorItem != null) CommentAuthor.AttributionAuthor(authorItem) else null)
            },
            backgroundColor = buttonColor,
            content = { CommentarySingletons.commentIcon(currentComposer, 0) },
        )
    }
}
