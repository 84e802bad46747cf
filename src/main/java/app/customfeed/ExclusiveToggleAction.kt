/*
 * Reads a Boolean state with readFlagAlt and writes its negation back through writeFlagAlt.
 */
package app.customfeed

import androidx.compose.runtime.MutableState

internal class ExclusiveToggleAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val flag = CustomFeedPresenter.readFlagAlt(state)
        CustomFeedPresenter.writeFlagAlt(state, !flag)
    }
}
