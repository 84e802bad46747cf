/*
 * Lazy list item that shows the error row inside ItemRow and passes the optional click callback
 * through unchanged.
 */
package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ErrorState(
    private val onClick: (() -> Unit)?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ItemRow(item = { ErrorStateRow(onClick = onClick)(this) })
    }
}
