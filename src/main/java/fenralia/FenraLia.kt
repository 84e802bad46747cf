/*
 * Builds an AnnotatedString from a string resource, colouring the inserted format argument.
 */
package fenralia

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import app.util.indexOfFirstFormatArg

object FenraLia {

    // Colours the span of the string that starts at its format argument.
    @Composable
    fun applyColorToStringWithFormatArg(
        colorId: Int,
        stringId: Int,
        formatArg: String,
    ): AnnotatedString {
        // This is the placeholder's position in the raw template. The span runs from it for the
        // argument's length; for example, "Hi %1$s" gives 3, and "Ann" spans 3 to 6.
        val index = stringResource(stringId).indexOfFirstFormatArg()
        // With no placeholder, the plain string is returned without any colour.
        return if (index == -1) {
            AnnotatedString(stringResource(stringId, *emptyArray<Any>()))
        } else {
            AnnotatedString(
                stringResource(stringId, formatArg),
                listOf(AnnotatedString.Range(SpanStyle(colorResource(colorId)), index, formatArg.length + index))
            )
        }
    }
}
