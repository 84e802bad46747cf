/*
 * Icon buttons that sit on a filled, rounded box, plus a text button with a loading state.
 * PainterIconButton does all the drawing; VectorIconButton only turns its vector into a painter
 * and its enabled flag into PainterIconButton's disabled flag. LabelButton stands apart and wraps
 * a Material TextButton.
 */
package ui.button

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import typography.TextStyles

/*
 * Icon buttons drawn on a rounded box of [backgroundColor] (the compose screens' tool buttons),
 * and a text button that shows a spinner while [loading].
 */

@Composable
fun PainterIconButton(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 0.dp,
    disabled: Boolean = false,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
) {
    // One shape serves both the clip and the background, so the fill and the click ripple share
    // the same rounded corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Order matters here: clip comes before clickable, so the ripple stays inside the shape, and
    // alpha comes last, so a disabled button dims only the icon while the box colour stays at full
    // strength.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(backgroundColor, shape)
            .clickable(enabled = !disabled, onClick = onClick)
            .alpha(if (disabled) ContentAlpha.disabled else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // The icon keeps its own iconSize inside the larger box and is centred by
        // contentAlignment, for example a 24dp icon in a 48dp square.
        Icon(painter, contentDescription, Modifier.size(iconSize), tint = tint)
    }
}

/**
 * rememberVectorPainter keeps one painter for the vector across recompositions; enabled = false
 * reaches PainterIconButton as disabled = true.
 */
@Composable
fun VectorIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    size: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    cornerRadius: Dp = 0.dp,
    enabled: Boolean = true,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
) = PainterIconButton(
    rememberVectorPainter(imageVector),
    onClick,
    modifier,
    backgroundColor = backgroundColor,
    size = size,
    iconSize = iconSize,
    cornerRadius = cornerRadius,
    disabled = !enabled,
    contentDescription = contentDescription,
    tint = tint,
)

@Composable
fun LabelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The button is disabled while loading, so a click cannot fire again while the spinner shows.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled && !loading) {
        if (loading) {
            // A 20dp spinner replaces the label, so the button keeps roughly its size.
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(text = text, style = TextStyles.ReadingStyles.bodyBoldStyle)
        }
    }
}
