/*
 * A text-change handler that stores each new string into the state through writeFeedUrl.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class TextInputCallback(
    private val state: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        writeFeedUrl(state, text)
    }
}
