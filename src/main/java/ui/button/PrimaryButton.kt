/*
 * The design system's large filled button, a roomier sibling of flButton with a shape the caller
 * can change.
 */
package ui.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import typography.TextStyles

/** The design system's main filled button: one label, brand colours unless [colors] says otherwise. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.primaryColors(),
    shape: Shape = RoundedCornerShape(4.dp),
) {
    // The 20dp by 10dp padding makes this larger than flButton's 12dp by 6dp.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
    ) {
        // The label uses the same 12sp semi-bold style as flButton.
        Text(text = text, style = TextStyles.ActionStyles.semiBold12)
    }
}
