/*
 * Reads a Boolean state with readFlag and writes its negation back through writeFlag.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class InclusiveToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val flag = CustomFeedPresenter.readFlag(state)
        CustomFeedPresenter.writeFlag(state, !flag)
    }
}
