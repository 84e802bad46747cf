/*
 * Stacks a material TextField and an optional error line in one Column, so both share the caller's
 * modifier. The caller's interaction source and colours pass straight through to the field, and
 * colours default to the underlined tertiary set from FLTextFieldDefaults.
 */
package ui.core.textfield

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

/*
 * The app's text field: a material TextField with an optional label and placeholder (caption
 * style), and, while in error, the supporting text below it in the brand red. Written from the
 * compiled form of the original.
 */
@Composable
fun FLTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    maxLines: Int = 1,
    isError: Boolean = false,
    supportingText: String? = null,
    singleLine: Boolean = true,
    colors: TextFieldColors = FLTextFieldDefaults.getColorsTertiary(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = TextFieldDefaults.TextFieldShape,
) {
    // The caller's modifier sizes and places the whole Column, so any width or padding applies to
    // the field and its error line together.
    Column(modifier = modifier) {
        // The label and placeholder lambdas are always non-null, so the field reserves a label's
        // spacing even when label is null. With singleLine true, the maxLines value has no effect.
        TextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = singleLine,
            label = { if (label != null) Text(label, style = MaterialTheme.typography.caption) },
            placeholder = { if (placeholder != null) Text(placeholder, style = MaterialTheme.typography.caption) },
            isError = isError,
            interactionSource = interactionSource,
            shape = shape,
            enabled = enabled,
            maxLines = maxLines,
            colors = colors,
        )
        // Error text below the field
        if (isError && supportingText != null) {
            // The supporting text appears only while isError is true, so it never shows as a plain
            // hint.
            Text(
                supportingText,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(com.flipboard.ui.core.R.color.brand_red),
                style = MaterialTheme.typography.caption,
            )
        }
    }
}
