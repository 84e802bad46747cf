/*
 * Wraps Material's TextField as a one-line field whose value the caller controls: it always shows
 * [text], and each edit only reaches onTextChanged, so the caller must pass the new string back
 * for it to appear.
 */
package textfield

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * The app's one-line text field: [text] with a placeholder [editTextHint]; [editTextTestId] tags it
 * for UI tests.
 */
@Composable
fun AppTextField(
    text: String,
    onTextChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    editTextTestId: String = "",
    editTextHint: String? = null,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // A null editTextHint becomes a null placeholder slot, so no placeholder is composed. A
    // non-null hint is wrapped in a composable lambda that shows it as Text.
    TextField(
        value = text,
        onValueChange = onTextChanged,
        modifier = modifier.testTag(editTextTestId),
        placeholder = editTextHint?.let { hint -> { Text(text = hint) } },
        colors = colors,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
    )
}
