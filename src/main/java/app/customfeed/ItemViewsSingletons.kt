package app.customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.p_2
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import e0.q0_2

object ItemViewsSingletons {
    // region Lambda-1
    // 24dp box on the brand colour with a 1dp border and an icon filling it
    val itemViewsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = p_2.n(Modifier, 24.dp)
                .background(colorResource(flipboard.core.R.color.brand_red))
                .border(BorderStroke(1.dp, Color.h())),
            contentAlignment = Alignment.o()
        ) {
            q0_2.b(
                g0.c_2.a(Icons.Default),
                null,
                p_2.f(Modifier, 0.0f, 1, null).padding(4.dp),
                Color.h()
            )
        }
    }
    // endregion

}
