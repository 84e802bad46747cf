/*
 * Holds one shared composable lambda with the placeholder text for a URL entry field.
 */
package app.compose.singletons

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import flipboard.core.R as FlipboardCoreR

/**
 * Built once as an object val, so every field that uses it gets the same 16sp placeholder.
 */
object ComposableSingletonsSelectUrlContent {
    /** The placeholder of the url field. */
    val urlPlaceholderLambda: @Composable () -> Unit = {
        Text(
            stringResource(FlipboardCoreR.string.flip_compose_browser_url_placeholder_text),
            style = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
        )
    }
}
