/*
 * Content for an animated-visibility block that shows a close-icon button tinted text_primary.
 * Pressing it runs onClick and then resets the list held by listState.
 */
package app.compose.singletons

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import ui.button.flIconButtonVector as IconButtonVector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchBarContent(
    private val onClick: () -> Unit,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(_animatedScope: AnimatedVisibilityScope) {
        val searchIcon = Icons.Filled.Close
        val iconTint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        // After the click, scroll the list back to its first item.
        val searchAction: () -> Unit = {
            onClick()
            scope.launch { listState.scrollToItem(0) }
        }
        IconButtonVector(
            searchIcon,
            searchAction,
            tint = iconTint
        )
    }
}
