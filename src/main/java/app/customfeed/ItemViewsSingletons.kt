/*
 * Holds one shared composable lambda, run inside an AnimatedVisibilityScope, that draws a small
 * bordered square with a white check mark centred in it. As a property of an object, the same
 * lambda instance is reused by every caller.
 */
package app.customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

object ItemViewsSingletons {
    // 24dp box on the brand colour with a 1dp border and an icon filling it
    val itemViewsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier.size(24.dp)
                .background(colorResource(flipboard.core.R.color.brand_red))
                .border(BorderStroke(1.dp, Color.White)),
            contentAlignment = Alignment.Center
        ) {
            // The null content description keeps the check mark from being announced by
            // accessibility services; the padding is applied after fillMaxSize, so the icon draws
            // in 16dp of the 24dp box.
            Icon(
                Icons.Default.Check,
                null,
                Modifier.fillMaxSize().padding(4.dp),
                Color.White
            )
        }
    }

}
