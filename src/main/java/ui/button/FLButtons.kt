/*
 * The app's small filled and text buttons and the colours they use. FLButtonDefaults reads colours
 * through colorResource, so its functions, and any default parameter that calls them, only work
 * inside a composition. flButton and flButtonWithLoading share the same 4dp corners, padding and
 * label style; they differ only in the loading spinner and in disabling the button while it loads.
 * FlTextButton lets callers choose the label style and elevation.
 */
package ui.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import typography.TextStyles

/** The colours of the app's filled buttons: primary (brand red) and secondary (quiet surface). */
object FLButtonDefaults {
    /**
     * When disabled, the brand red fill gives way to the tertiary surface and the white text to
     * the secondary text colour.
     */
    @Composable
    fun primaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.brand_red),
        contentColor = Color.White,
        disabledBackgroundColor = colorResource(R.color.surface_tertiary),
        disabledContentColor = colorResource(R.color.text_secondary),
    )

    /**
     * The background is the same enabled or not, so a disabled secondary button shows its state
     * only through the greyer text.
     */
    @Composable
    fun secondaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.surface_secondary),
        contentColor = colorResource(R.color.text_primary),
        disabledBackgroundColor = colorResource(R.color.surface_secondary),
        disabledContentColor = colorResource(R.color.text_secondary),
    )

    /** Text buttons: no background, brand red text. */
    @Composable
    fun buttonColors(): ButtonColors = ButtonDefaults.textButtonColors(
        contentColor = colorResource(R.color.brand_red),
        disabledContentColor = colorResource(R.color.text_secondary),
    )
}

/** A small filled button with an upper-case label. */
@Composable
fun flButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.primaryColors(),
) {
    // The 12dp by 6dp padding and the 12sp semi-bold label make this smaller than PrimaryButton.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(4.dp),
        colors = colors,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(text = text, style = TextStyles.ActionStyles.semiBold12)
    }
}

/** [flButton] that shows a spinner instead of its label (and takes no clicks) while [isLoading]. */
@Composable
fun flButtonWithLoading(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.primaryColors(),
) {
    // enabled is forced off while isLoading, so the spinner state also blocks clicks even when the
    // caller passes enabled = true.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(4.dp),
        colors = colors,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The Row centres the 16dp spinner vertically, so it sits level in a button sized for
        // text.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (isLoading) {
                // The spinner always uses text_primary, not the content colour in colors.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colorResource(R.color.text_primary), strokeWidth = 2.dp)
            } else {
                Text(text = text, style = TextStyles.ActionStyles.semiBold12)
            }
        }
    }
}

/** A text button with its own label style, elevation and padding. */
@Composable
fun FlTextButton(
    text: String,
    textStyle: TextStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    elevation: Dp = 0.dp,
    colors: ButtonColors = FLButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
) {
    // The pressed elevation equals the resting one, so the button does not rise when tapped.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        elevation = ButtonDefaults.elevation(defaultElevation = elevation, pressedElevation = elevation),
        colors = colors,
        contentPadding = contentPadding,
    ) {
        // The 4dp side padding is added on top of contentPadding.
        Text(text = text, modifier = Modifier.padding(horizontal = 4.dp), style = textStyle)
    }
}
