/*
 * These are thin Compose wrappers with the app's defaults. AppButton passes every argument to the
 * design system's PrimaryButton; its default colours are primary and its default corners are 4 dp.
 * AppIconButton loads a drawable resource into a Material Icon placed inside an IconButton.
 */
package button

import androidx.annotation.DrawableRes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ui.button.FLButtonDefaults
import ui.button.PrimaryButton

/** The app's filled button (the design system's [PrimaryButton]). */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.primaryColors(),
    shape: Shape = RoundedCornerShape(4.dp),
) = PrimaryButton(text = text, onClick = onClick, modifier = modifier, enabled = enabled, colors = colors, shape = shape)

/** A tappable icon from a drawable resource, tinted with [tint]. */
@Composable
fun AppIconButton(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    contentDescription: String? = null,
) {
    // The modifier goes on the IconButton, so any size or padding set by the caller applies to the
    // tap target, not to the icon.
    IconButton(onClick = onClick, modifier = modifier) {
        // With the default Color.Unspecified no tint is applied and the drawable keeps its own
        // colours.
        Icon(painter = painterResource(id = icon), contentDescription = contentDescription, tint = tint)
    }
}
