/*
 * Draws a 36 dp close-icon button as the content of an animated-visibility block inside a row,
 * calling onClick when pressed. The row scope is captured at construction because invoke receives
 * only the animated scope, and the row scope is what allows vertical centering.
 */
package app.compose.singletons

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import ui.button.flIconButtonVector as IconButtonVector

internal class AddCaptionButtonContent(
    private val rowScope: RowScope,
    private val onClick: () -> Unit
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(_animatedScope: AnimatedVisibilityScope) {
        val buttonModifier = with(rowScope) { Modifier.align(Alignment.CenterVertically) }.size(36.dp)
        val buttonIcon = Icons.Filled.Close
        val iconTint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        // Keyed on onClick, so the same wrapper lambda is reused across recompositions until a
        // different onClick is passed.
        val buttonAction = remember(onClick) { { onClick() } }
        IconButtonVector(
            buttonIcon,
            buttonAction,
            buttonModifier,
            tint = iconTint
        )
    }
}
