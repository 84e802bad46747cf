/*
 * A keyboard-action handler: when the action fires, it reads the current text from the state
 * through readFeedUrl and hands it to onChange. The scope it receives is never used.
 */
package app.customfeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal class TextReceiverAction(
    private val onChange: (String) -> Unit,
    private val state: MutableState<String>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(receiver: KeyboardActionScope) {
        onChange(readFeedUrl(state))
    }
}
