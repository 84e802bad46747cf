/*
 * Function object that passes each TextFieldValue on to the wrapped callback unchanged.
 */
package app.compose.singletons

import androidx.compose.ui.text.input.TextFieldValue

internal class ItemCallbackWrapper(
    private val callback: (TextFieldValue) -> Unit,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        callback(value)
    }
}
