/*
 * Lazy list item that wraps ProcessingStateRow in ItemRow and forwards the optional onClick
 * unchanged.
 */
package app.compose.singletons

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProcessingState(
    private val onClick: (() -> Unit)?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ItemRow(item = { ProcessingStateRow(onClick)(this) })
    }
}
