package app.compose.singletons

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import button.IconButtonVector

internal class TopBarContent(
    private val onClick: () -> Unit
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(_animatedScope: AnimatedVisibilityScope) {
        val closeIcon = h0.b_2.a(f0.a_2.b_2.a)
        val iconTint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        IconButtonVector(
            closeIcon,
            onClick,
            tint = iconTint
        )
    }
}
