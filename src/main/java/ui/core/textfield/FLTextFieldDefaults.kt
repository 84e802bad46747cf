package ui.core.textfield

import androidx.compose.material.ContentAlpha
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/*
 * The colours of the app's text fields (material TextField colours). Written from the compiled
 * form of the original: text, cursor, focused line and label in the given colour, the unfocused
 * line and label faded to medium emphasis, disabled parts faded to disabled emphasis, errors in the
 * brand red. The "no line" variants hide the indicator line and the background.
 */
object FLTextFieldDefaults {

    @Composable
    fun getColors(value: Color = colorResource(R.color.text_primary)): TextFieldColors {
        val brandRed = colorResource(R.color.brand_red)
        return TextFieldDefaults.textFieldColors(
            textColor = value,
            cursorColor = value,
            errorCursorColor = brandRed,
            focusedIndicatorColor = value,
            unfocusedIndicatorColor = value.copy(alpha = ContentAlpha.medium),
            disabledIndicatorColor = value.copy(alpha = ContentAlpha.disabled),
            errorIndicatorColor = brandRed,
            focusedLabelColor = value,
            unfocusedLabelColor = value.copy(alpha = ContentAlpha.medium),
            disabledLabelColor = value.copy(alpha = ContentAlpha.disabled),
            errorLabelColor = brandRed,
            placeholderColor = value,
            disabledPlaceholderColor = value.copy(alpha = ContentAlpha.disabled),
        )
    }

    @Composable
    fun getColorsNoLineDecoration(value: Color): TextFieldColors {
        val brandRed = colorResource(R.color.brand_red)
        return TextFieldDefaults.textFieldColors(
            textColor = value,
            backgroundColor = Color.Transparent,
            cursorColor = value,
            errorCursorColor = brandRed,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            focusedLabelColor = value,
            unfocusedLabelColor = value.copy(alpha = ContentAlpha.medium),
            disabledLabelColor = value.copy(alpha = ContentAlpha.disabled),
            errorLabelColor = brandRed,
            placeholderColor = value,
            disabledPlaceholderColor = value.copy(alpha = ContentAlpha.disabled),
        )
    }

    @Composable
    fun getColorsTertiary(): TextFieldColors = getColors(colorResource(R.color.text_tertiary))

    @Composable
    fun getColorsPrimaryTextField(): TextFieldColors = getColorsNoLineDecoration(colorResource(R.color.text_primary))

    @Composable
    fun getColorsTertiaryTextField(): TextFieldColors = getColorsNoLineDecoration(colorResource(R.color.text_tertiary))

    /** A plain (line-less) field in the primary text colour. */
    @Composable
    fun textFieldColors(): TextFieldColors = getColorsPrimaryTextField()

    /** An entry field: underlined, in the tertiary text colour. */
    @Composable
    fun entryTextFieldColors(): TextFieldColors = getColorsTertiary()
}
