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
import button.IconButtonVector

internal class AddCaptionButtonContent(
    private val rowScope: RowScope,
    private val onClick: () -> Unit
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(_animatedScope: AnimatedVisibilityScope) {
        val buttonModifier = with(rowScope) { Modifier.align(Alignment.CenterVertically) }.size(36.dp)
        val buttonIcon = h0.b_2.a(f0.a_2.b_2.a)
        val iconTint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        val buttonAction = remember(onClick) { { onClick() } }
        IconButtonVector(
            buttonIcon,
            buttonAction,
            buttonModifier,
            tint = iconTint
        )
    }
}
