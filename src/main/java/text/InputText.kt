package text

import androidx.compose.ui.text.input.TextFieldValue

/** The text an input session edits: its characters, selection and composition (Compose's TextFieldValue). */
typealias InputText = TextFieldValue
