/*
 * Row content shown while an item is processing: a ProcessingItemLoading with the processing title
 * and description from resources. onClick, which may be null, is bound to its delete action.
 */
package app.compose.singletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal class ProcessingStateRow(
    private val onClick: (() -> Unit)?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        ProcessingItemLoading(
            title = stringResource(R.string.flip_compose_loading_state_processing_title),
            caption = stringResource(R.string.flip_compose_loading_state_processing_description),
            onDelete = this@ProcessingStateRow.onClick,
        )
    }
}
