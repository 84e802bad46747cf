package text.input

import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.EditProcessor
import text.InputText

/** One editing session: starts from the requested text and applies the IME's edit commands to it. */
internal class TextInputSession(text: InputText, private val state: EditProcessor) {

    init {
        state.reset(text, null)
    }

    /** The text as it stands after the edits applied so far. */
    val text: InputText
        get() = state.toTextFieldValue()

    /** Applies [commands] in order and returns the resulting text. */
    fun apply(commands: List<EditCommand>): InputText = state.apply(commands)
}
