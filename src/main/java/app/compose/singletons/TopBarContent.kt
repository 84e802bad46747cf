/*
 * Content for an animated-visibility block: a close-icon button tinted with the text_primary
 * color, which passes onClick straight through as its action.
 */
package app.compose.singletons

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import ui.button.flIconButtonVector as IconButtonVector

internal class TopBarContent(
    private val onClick: () -> Unit
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(_animatedScope: AnimatedVisibilityScope) {
        val closeIcon = Icons.Filled.Close
        val iconTint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        // No modifier argument is passed, so size and alignment are left to IconButtonVector's own
        // handling.
        IconButtonVector(
            closeIcon,
            onClick,
            tint = iconTint
        )
    }
}
