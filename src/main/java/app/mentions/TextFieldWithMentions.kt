/*
 * Shows an editable text field in which the mentions held by a MentionEditor are drawn with their
 * own styles, with an optional error caption below it. On each render the visual transformation
 * rebuilds the styled text from the editor's segments and ignores the text it is handed, keeping
 * an identity offset mapping, so cursor and selection offsets in value are used on the styled text
 * as they are. The caller owns the state: value is shown as given and every edit goes back through
 * onValueChange. The TextFieldWithMentions wrapper renames parameters and derives singleLine from
 * maxLines, so maxLines 1 gives a single-line field and 4 a multi-line one.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.dp
import flipboard.core.R as CoreR
import com.flipboard.ui.core.R as UiR
import ui.core.textfield.FLTextFieldDefaults
import typography.TextStyles
import app.feed.MentionEditor

/**
 * The colour parameters reach applyStyles in the order onBackgroundPrimary,
 * backgroundGlassMenuOnBlurredColor, backgroundGray, which is not their declaration order.
 */
@Composable
fun textFieldWithMentions(
        modifier: Modifier = Modifier,
        mentionsString: MentionEditor,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        maxLines: Int = 1,
        inputStyle: TextStyle = TextStyles.ReadingStyles.bodyStyle,
        onBackgroundPrimary: Color = colorResource(UiR.color.text_primary),
        backgroundGray: Color = colorResource(CoreR.color.brand_red),
        backgroundGlassMenuOnBlurredColor: Color = colorResource(UiR.color.text_primary),
        hasError: Boolean = false,
        errorMessage: String? = null,
        isEnabled: Boolean = true,
        hint: String? = null,
        singleLine: Boolean = true,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default
) {
        // The caller's modifier goes on the outer column, so the field and the error caption are
        // placed and sized together.
        Column(modifier = modifier) {
                // Field colours come from the shared defaults; the colour parameters only style
                // the mention segments.
                val colors = FLTextFieldDefaults.getColors()

                // weight(1f) gives the field the column's remaining height once the error caption
                // is measured.
                TextField(
                        modifier = Modifier.weight(1f),
                        enabled = isEnabled,
                        value = value,
                        // Renders the mention segments with their styles; offsets are unchanged.
                        visualTransformation = {
                                val annotatedString =
                                        mentionsString.toSegments()
                                                .applyStyles(
                                                        inputStyle,
                                                        onBackgroundPrimary,
                                                        backgroundGlassMenuOnBlurredColor,
                                                        backgroundGray)
                                TransformedText(annotatedString, OffsetMapping.Identity)
                        },
                        onValueChange = onValueChange,
                        placeholder = {
                                if (hint != null) {
                                        // The placeholder slot stays empty when hint is null, and
                                        // the hint uses the input style so it lines up with typed
                                        // text.
                                        Text(
                                                text = hint,
                                                style = inputStyle)
                                }
                        },
                        singleLine = singleLine,
                        maxLines = maxLines,
                        textStyle = inputStyle,
                        colors = colors,
                        keyboardOptions = keyboardOptions,
                        keyboardActions = keyboardActions,
                )
                // Both checks are needed: hasError with a null message, or a message with hasError
                // false, shows no caption.
                if (hasError && errorMessage != null) {
                        // The caption colour is fixed by resource and does not follow the colour
                        // parameters.
                        Text(
                                modifier = Modifier.padding(8.dp),
                                text = errorMessage,
                                color = colorResource(CoreR.color.brand_red),
                                style = MaterialTheme.typography.caption,
                        )
                }
        }
}

/** The mention text field under the parameter names the compose screens use. */
@Composable
fun TextFieldWithMentions(
        modifier: Modifier = Modifier,
        mentionEditor: MentionEditor,
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        maxLines: Int = 1,
        textStyles: TextStyle = TextStyles.ReadingStyles.bodyStyle,
        hint: String? = null,
) = textFieldWithMentions(
        modifier = modifier,
        mentionsString = mentionEditor,
        value = value,
        onValueChange = onValueChange,
        maxLines = maxLines,
        inputStyle = textStyles,
        hint = hint,
        singleLine = maxLines == 1,
)
