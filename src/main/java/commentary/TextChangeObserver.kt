/*
 * Wraps a text-change callback: each change first records in hasDraftText whether the field holds
 * any text, then forwards the value unchanged.
 */
package commentary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class TextChangeObserver(
    private val callback: (TextFieldValue) -> Unit,
    private val hasDraftText: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override operator fun invoke(value: TextFieldValue) = onTextChanged(value)

    private fun onTextChanged(value: TextFieldValue) {
        // Only empty text sets the flag to false; text made only of whitespace still counts as a
        // draft.
        CommentaryPresenter.setBooleanState(hasDraftText, value.text.isNotEmpty())
        callback(value)
    }
}
