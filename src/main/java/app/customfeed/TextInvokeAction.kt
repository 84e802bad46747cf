/*
 * On invocation reads the current text from the state through readFeedUrl and passes it to
 * onChange.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class TextInvokeAction(
    private val onChange: (String) -> Unit,
    private val state: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onChange(readFeedUrl(state))
    }
}
