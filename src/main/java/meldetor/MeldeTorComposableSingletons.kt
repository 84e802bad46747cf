/*
 * Its receiver is AnimatedVisibilityScope, so this composable lambda can be passed directly as
 * AnimatedVisibility content, though the lambda never uses that scope.
 */
package meldetor

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import flipboard.core.R

// Translucent overlay with a centered progress spinner, used as AnimatedVisibility content
internal val loadingOverlayContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.translucent_black_30),
    ) {
        // Only width is filled, so the overlay's height wraps the spinner.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Both the spinner color and the overlay tint are read from color resources during
            // composition.
            CircularProgressIndicator(color = colorResource(R.color.brand_red_dark))
        }
    }
}
