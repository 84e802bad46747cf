/*
 * Wraps content in a MaterialTheme whose palette follows the system dark setting, with default
 * typography and small shapes rounded to 2dp.
 */
package app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
public fun FLDarkTheme(
    content: @Composable () -> Unit
) {
    // Passing the dark palette for both slots keeps the content dark whatever the system setting
    // is.
    FLTheme(
        lightColors = Theme.defaultDarkColors,
        darkColors = Theme.defaultDarkColors,
        content = content
    )
}

@Composable
public fun FLTheme(
    lightColors: Colors = Theme.defaultLightColors,
    darkColors: Colors = Theme.defaultDarkColors,
    content: @Composable () -> Unit,
) {
    // MaterialTheme.shapes is read from the enclosing theme, so only the small shape changes and
    // the other shapes are inherited.
    MaterialTheme(
        colors = if (isSystemInDarkTheme()) darkColors else lightColors,
        typography = Typography(),
        shapes = MaterialTheme.shapes.copy(small = RoundedCornerShape(2.dp)),
        content = content
    )
}
