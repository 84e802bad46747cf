/*
 * Supplies the content of an animated-visibility block: a search icon button tinted with the
 * primary text color, whose clicks go to the given callback.
 */
package app.customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import ui.button.flIconButtonVector

internal class AnimatedVisibilityContent(
    private val onClick: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        val icon = Icons.Filled.Search
        val tint = colorResource(R.color.text_primary)
        // Remembers the click wrapper until onClick changes
        val rememberedOnClick = remember(onClick) { InvokeCallbackAction(onClick) }
        flIconButtonVector(
            imageVector = icon,
            onClick = rememberedOnClick,
            tint = tint,
        )
    }
}
