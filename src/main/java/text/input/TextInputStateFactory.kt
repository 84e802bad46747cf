package text.input

import androidx.compose.ui.text.input.EditProcessor

/** Makes the editing state of a new input session: Compose's edit buffer, which applies the IME's edit commands. */
internal object TextInputStateFactory {
    fun create(): EditProcessor = EditProcessor()
}
