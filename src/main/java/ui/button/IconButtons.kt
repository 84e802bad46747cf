/*
 * Thin wrappers around Material IconButton and TextButton that set the app's icon tint and label
 * style. The icon variants differ only in where the image comes from and in how its size is set:
 * the drawable one sizes through a caller-given modifier, the painter one through buttonDiameter
 * and iconSize, and the vector one keeps the Icon default.
 */
package ui.button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import typography.TextStyles

/*
 * The app's small Compose buttons: an icon button from a drawable, a painter or a vector, and a
 * text button. [color] and [tint] both name the icon's colour (callers use either).
 */

@Composable
fun flIconButtonRes(
    @DrawableRes drawableRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    color: Color = LocalContentColor.current,
    tint: Color = color,
    padding: Modifier = Modifier,
) {
    // The padding parameter is a whole Modifier given to the Icon, not the button, so callers use
    // it to pad or size the icon itself.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // tint defaults to color, so a caller who sets only color still colours the icon.
        Icon(painterResource(drawableRes), contentDescription, padding, tint = tint)
    }
}

@Composable
fun flIconButtonPainter(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    buttonDiameter: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    tint: Color = LocalContentColor.current,
) {
    // buttonDiameter is appended after the caller's modifier and sets the button's touch area;
    // iconSize separately sets the drawn icon.
    IconButton(onClick = onClick, modifier = modifier.size(buttonDiameter), enabled = enabled) {
        Icon(painter, contentDescription, Modifier.size(iconSize), tint = tint)
    }
}

@Composable
fun flIconButtonVector(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // No size modifier is passed, so the icon takes Material's default icon size.
        Icon(imageVector, contentDescription, tint = tint)
    }
}

@Composable
fun flTextButton(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentColor: Color = LocalContentColor.current,
) {
    // Only the content colour is overridden; the other text button colours, including the disabled
    // ones, keep Material's defaults.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = contentColor),
    ) {
        // The 4dp side padding widens the label past TextButton's own padding.
        Text(text = text, modifier = Modifier.padding(horizontal = 4.dp), style = TextStyles.ReadingStyles.bodyBoldStyle)
    }
}
