/*
 * Row content for a web item that failed: a ProcessingItemError with the shared error title and
 * the web error caption, with onClick bound to its delete action.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class WebErrorStateRow(
    private val item: FlipItem,
    private val onClick: (() -> Unit)?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        ProcessingItemError(
            title = stringResource(R.string.flip_compose_loading_state_error_title),
            caption = stringResource(
                R.string.flip_compose_loading_state_error_web_description_format,
                *emptyArray<Any>(),
            ),
            onDelete = this@WebErrorStateRow.onClick,
        )
    }
}
