package qb

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/** Compose text built from string resources with parts styled. */
object StyledText {
    /**
     * The string [formatRes] with its `%s` replaced by [argument], the argument drawn in the colour
     * [tintColorRes]; the rest keeps the colour of the Text showing it.
     */
    @Composable
    fun formatWithTint(@ColorRes tintColorRes: Int, @StringRes formatRes: Int, argument: String): AnnotatedString {
        val format = stringResource(formatRes)
        val tint = colorResource(tintColorRes)
        val index = format.indexOf("%s")
        return buildAnnotatedString {
            if (index < 0) {
                append(format)
            } else {
                append(format.substring(0, index))
                withStyle(SpanStyle(color = tint)) { append(argument) }
                append(format.substring(index + 2))
            }
        }
    }
}
